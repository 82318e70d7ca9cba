package ai.index.unindex;

import ai.dao.Conn;
import ai.dao.IConn;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The unified index: one sequence of uids for nodes, hybrids, sets and edges.
 */
public class BaseUnindex {

	/** The highest uid handed out or announced (UniService.syncMaxUid) so far. */
	public static int queued = 0;

	/**
	 * The next free uid, above every uid in the index and every one handed out before; it is
	 * reserved for the caller.
	 */
	public static synchronized int getNextAvailableUid() {
		try (IConn conn = new Conn();
				ResultSet rs = conn.createStatement().executeQuery(
						"select greatest(coalesce((select max(nid) from ai_unindex_node), 0), "
								+ "coalesce((select max(eid) from ai_unindex_edge), 0))")) {
			rs.next();
			queued = Math.max(queued, rs.getInt(1)) + 1;
			return queued;
		} catch (SQLException e) {
			e.printStackTrace();
			return -3;
		}
	}
}
