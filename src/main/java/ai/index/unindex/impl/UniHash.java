package ai.index.unindex.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The node hash ai_unindex_hash(uid, plain_text, brief_encoding): one row per node, hybrid and set
 * (written by ai.utils.UniHashUtils).
 */
public class UniHash {

	/**
	 * The uids of the hash, ascending; on a failing query the uids read so far.
	 */
	public Collection<Integer> findAll() {
		return readUids("select uid from ai_unindex_hash order by uid");
	}

	/**
	 * The uids of every hybrid of the graph (ai_unindex_node rows whose table is of type 'hybrid'),
	 * ascending, whether or not the hash holds them yet; on a failing query the uids read so far.
	 */
	public Collection<Integer> findAllHybrid() {
		return readUids("select u.nid from ai_unindex_node u join ai_subindex_node s on s.sub_id = u.sub_node_table_index"
				+ " where s.type = 'hybrid' order by u.nid");
	}

	/**
	 * uid -> plain text of every row of the hash, by uid; on a failing query the rows read so far.
	 */
	public Map<Integer, String> getPlainTexts() {
		final Map<Integer, String> texts = new LinkedHashMap<Integer, String>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select uid, plain_text from ai_unindex_hash order by uid");
			rs = ps.executeQuery();
			while (rs.next()) {
				texts.put(rs.getInt(1), rs.getString(2));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return texts;
	}

	/**
	 * The plain texts of the hash that an encoding can hold (not blank, no bracket), each to the lowest
	 * uid that has it.
	 */
	public Map<String, Integer> getEncodableTexts() {
		final Map<String, Integer> texts = new HashMap<String, Integer>();
		for (Map.Entry<Integer, String> e : getPlainTexts().entrySet()) {
			final String text = e.getValue();
			if (text != null && !text.trim().isEmpty() && text.indexOf('(') < 0 && text.indexOf(')') < 0) {
				texts.merge(text, e.getKey(), Math::min);
			}
		}
		return texts;
	}

	/**
	 * The row of the uid; null when the hash has none (or the query fails).
	 */
	public UniHashEntry findByUid(int uid) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select uid, plain_text, brief_encoding from ai_unindex_hash where uid = ?");
			ps.setInt(1, uid);
			rs = ps.executeQuery();
			if (rs.next()) {
				return new UniHashEntry(rs.getInt(1), rs.getString(2), rs.getString(3));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return null;
	}

	private static List<Integer> readUids(String sql) {
		final List<Integer> uids = new ArrayList<Integer>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				uids.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return uids;
	}
}
