package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubAspect;
import ai.vertex.node.BaseNode;
import ai.vertex.node.NodeData;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The commands the UI links: command nodes of the unified index and the edges between them.
 */
public class Parameter {

	/**
	 * The uid of the command node of the name (CommandNode.getUidByName); -1 when there is none.
	 */
	public int queryIdByCmd(String cmd) {
		return new CommandNode().getUidByName(cmd);
	}

	/**
	 * Whether an edge of some aspect has the parent uid and the child uid.
	 */
	public boolean queryLinkByNid(int parentUid, int childUid) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (SubAspect aspect : new SubAspect().listAspect()) {
				ps = conn.prepareStatement("select exists(select 1 from " + aspect.getSubTableName()
						+ " where parent_uid = ? and child_uid = ?)");
				ps.setInt(1, parentUid);
				ps.setInt(2, childUid);
				rs = ps.executeQuery();
				if (rs.next() && rs.getBoolean(1)) {
					return true;
				}
				BaseIndex.closeConnection(rs, ps, null);
				rs = null;
				ps = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return false;
	}

	/**
	 * The name of the node uid; null when there is none or on a database error.
	 */
	public String queryCmdById(int nid) {
		try {
			final NodeData node = BaseNode.getNode(nid);
			return null == node ? null : (String) node.get("name");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
