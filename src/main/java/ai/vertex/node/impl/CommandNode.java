package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.vertex.node.BaseNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The command nodes, and the reader of the unified node index for them.
 */
public class CommandNode extends BaseNode {

	public CommandNode() {
		super(-1, null, null);
	}

	/**
	 * The highest uid of ai_unindex_node, 0 when it is empty; -3 on a database error.
	 */
	public int getMaxIndex() {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select coalesce(max(nid), 0) from ai_unindex_node");
			rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return -3;
	}
}
