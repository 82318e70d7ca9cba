package ai.index.unindex.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.SubDictInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The dids of all dictionary entries, ai_unindex_dict, and their descriptive info (comments, desc).
 */
public class UniDict {

	/**
	 * Every did, in ascending order; empty when the query fails.
	 */
	public List<Integer> getAllDids() {
		List<Integer> dids = new ArrayList<Integer>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select did from ai_unindex_dict order by did");
			rs = ps.executeQuery();
			while (rs.next()) {
				dids.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return dids;
	}

	/**
	 * Describes the entry did by the text of a node that holds it: comments = the node's plain text,
	 * desc = its description. An entry keeps the closest holder: the texts given replace the entry's
	 * when it has no comments yet or when the comments given are shorter, counted in characters for
	 * Chinese text (type 1) and in words for other text (type 2); so the node whose whole text is the
	 * word wins. A null desc leaves the entry's desc as it is. Nothing happens for a did that is not
	 * there.
	 */
	public void updateDescriptiveInfo(int did, int type, String comments, String desc, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select comments from ai_unindex_dict where did = ?");
			ps.setInt(1, did);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return;
			}
			final String current = rs.getString(1);
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;
			ps = null;
			if (null == comments || (null != current && !current.isEmpty() && length(comments, type) >= length(current, type))) {
				return;
			}
			if (null == desc) {
				ps = conn.prepareStatement("update ai_unindex_dict set comments = ? where did = ?");
				ps.setString(1, comments);
				ps.setInt(2, did);
			} else {
				ps = conn.prepareStatement("update ai_unindex_dict set comments = ?, `desc` = ? where did = ?");
				ps.setString(1, comments);
				ps.setString(2, desc);
				ps.setInt(3, did);
			}
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/**
	 * The did of the entry id of the sub dictionary subId, read on the caller's connection; -1 when
	 * it has none.
	 */
	public int getUid(int subId, int id, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select did from ai_unindex_dict where sub_dict_table_index = ? and sub_id_in_table = ?");
			ps.setInt(1, subId);
			ps.setInt(2, id);
			rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : -1;
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/**
	 * Adds the entry to ai_unindex_dict on the caller's connection (no commit): comments = its
	 * comment, desc = its plain text. Its did is its uid when that is positive; otherwise its id
	 * when its dictionary is keyed by did (type SubDictInfo.GROUP_STRUCT, so that the did of a
	 * structure is the same in ai_dict_struct and here), else a new one.
	 * 
	 * @return the did
	 */
	public int addDict(UniDictEntry entry, IConn conn) throws SQLException {
		int did = entry.getUid() > 0 ? entry.getUid() : SubDictInfo.GROUP_STRUCT.equals(entry.getType()) ? entry.getId() : -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (did > 0) {
				ps = conn.prepareStatement("insert into ai_unindex_dict (did, sub_dict_table_index, sub_id_in_table, comments, `desc`)"
						+ " values (?, ?, ?, ?, ?)");
				ps.setInt(1, did);
				ps.setInt(2, entry.getSubId());
				ps.setInt(3, entry.getId());
				ps.setString(4, entry.getComment());
				ps.setString(5, entry.getPlainText());
				ps.executeUpdate();
				return did;
			}
			ps = conn.prepareStatement("insert into ai_unindex_dict (sub_dict_table_index, sub_id_in_table, comments, `desc`)"
					+ " values (?, ?, ?, ?)", new String[] { "did" });
			ps.setInt(1, entry.getSubId());
			ps.setInt(2, entry.getId());
			ps.setString(3, entry.getComment());
			ps.setString(4, entry.getPlainText());
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getInt(1);
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/**
	 * Deletes the entry did of the sub dictionary subId and the word index rows of the did
	 * (ai_zindex_dict), on the caller's connection (no commit); nothing when the did is not an entry
	 * of that dictionary.
	 */
	public void deleteDict(int subId, int did, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("delete from ai_unindex_dict where did = ? and sub_dict_table_index = ?");
			ps.setInt(1, did);
			ps.setInt(2, subId);
			if (ps.executeUpdate() == 0) {
				return;
			}
			BaseIndex.closeConnection(ps);
			ps = conn.prepareStatement("delete from ai_zindex_dict where did = ?");
			ps.setInt(1, did);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	/** The length of the text: characters for Chinese (type 1), words for other text. */
	private static int length(String text, int type) {
		final String trimmed = text.trim();
		if (1 == type || trimmed.isEmpty()) {
			return trimmed.length();
		}
		return trimmed.split("\\s+").length;
	}
}
