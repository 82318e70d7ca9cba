package ai.index;

import ai.dao.IConn;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The level-2 word index ai_zindex_quick(uid, did): the words of a node. The caller's connection
 * is used and left open.
 */
public class QuickZindex {

	/**
	 * Deletes every index row of the node uid.
	 */
	public void delete(int uid, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("delete from ai_zindex_quick where uid = ?");
			ps.setInt(1, uid);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}
}
