package ai.index;

import ai.dao.IConn;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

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

	/**
	 * Records that node uid has each of the words dids; rows already there stay as they are.
	 */
	public void addDictIndexes(int uid, Collection<Integer> dids, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert ignore into ai_zindex_quick(uid, did) values(?, ?)");
			for (int did : dids) {
				ps.setInt(1, uid);
				ps.setInt(2, did);
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}
}
