package ai.index;

import ai.dao.IConn;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The word index ai_zindex_dict(did, uid): node uid holds dictionary word did. The caller's
 * connection is used and left open.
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
}
