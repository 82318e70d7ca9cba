package ai.index;

import ai.dao.Conn;
import ai.dao.IConn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The word index ai_zindex_dict(did, uid): node uid holds dictionary word did. The caller's
 * connection is used and left open; the methods without one open and close their own.
 */
public class DictZindex {

	/**
	 * Deletes every index row of the node uid.
	 */
	public void delete(int uid, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("delete from ai_zindex_dict where uid = ?");
			ps.setInt(1, uid);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	/**
	 * Records that node uid holds word did; a row already there stays as it is.
	 */
	public void addDictIndex(int uid, int did, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert ignore into ai_zindex_dict(did, uid) values(?, ?)");
			ps.setInt(1, did);
			ps.setInt(2, uid);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	/**
	 * Deletes every index row of each of the node uids (one statement); a database error is printed.
	 */
	public void deleteByUID(List<Integer> uids) {
		if (uids.isEmpty()) {
			return;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("delete from ai_zindex_dict where uid in (" + placeholders(uids.size()) + ")");
			for (int i = 0; i < uids.size(); i++) {
				ps.setInt(i + 1, uids.get(i));
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
	}

	/**
	 * did -> the lowest uid indexed under it, for each of the dids that some node holds; on a
	 * database error (printed) the ones read so far.
	 */
	public Map<Integer, Integer> getNidByDid(List<Integer> dids) {
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		if (dids.isEmpty()) {
			return result;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select did, min(uid) from ai_zindex_dict where did in (" + placeholders(dids.size())
					+ ") group by did");
			for (int i = 0; i < dids.size(); i++) {
				ps.setInt(i + 1, dids.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				result.put(rs.getInt(1), rs.getInt(2));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/**
	 * The uids of the nodes indexed under did; empty when there is none (or on a database error,
	 * printed).
	 */
	public Set<Integer> getNidByDid(int did) {
		Set<Integer> result = new HashSet<Integer>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select uid from ai_zindex_dict where did = ?");
			ps.setInt(1, did);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	private static String placeholders(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}
}
