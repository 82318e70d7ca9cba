package ai.index.utils;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.BaseUnindex;
import ai.index.unindex.impl.UniNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Upkeep of the joins between the node tables and the unified index.
 */
public class SubHashUtils {

	/**
	 * Gives every row of a registered node table that has no ai_unindex_node row one, with a new
	 * uid. One transaction per table; errors are printed.
	 */
	public static void initTableJoinsData() {
		IConn conn = new Conn();
		try {
			for (SubNode sub : SubNode.listAll(conn)) {
				initTableJoinsData(sub, conn);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
	}

	private static void initTableJoinsData(SubNode sub, IConn conn) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final List<Integer> nodeIds = new ArrayList<Integer>();
			ps = conn.prepareStatement("select t.node_id from " + sub.getSubTableName() + " t where not exists"
					+ " (select 1 from ai_unindex_node u where u.sub_node_table_index = ? and u.sub_id_in_table = t.node_id)"
					+ " order by t.node_id");
			ps.setInt(1, sub.getSubId());
			rs = ps.executeQuery();
			while (rs.next()) {
				nodeIds.add(rs.getInt(1));
			}
			if (nodeIds.isEmpty()) {
				return;
			}

			conn.setAutoCommit(false);
			final UniNode uniNode = new UniNode();
			for (int nodeId : nodeIds) {
				final int uid = BaseUnindex.getNextAvailableUid();
				if (uid < 0) {
					throw new SQLException("No uid for row " + nodeId + " of " + sub.getSubTableName());
				}
				uniNode.addSubNode(uid, sub.getSubId(), nodeId, conn);
			}
			conn.commit();
			System.out.println("[DEBUG] Rows of " + sub.getSubTableName() + " given a uid: " + nodeIds.size());
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}
}
