package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

/**
 * A vertex of a node table as a whole: its uid, its node_id in the table, name and desc; and the
 * reader of the vertices of one node table.
 */
public class NodeTotal {
	private int nid;
	private int nodeId;
	private String name;
	private String desc;

	public NodeTotal() {
	}

	private NodeTotal(int nid, int nodeId, String name, String desc) {
		this.nid = nid;
		this.nodeId = nodeId;
		this.name = name;
		this.desc = desc;
	}

	/**
	 * Every vertex (with a uid) of the node table registered under subId, by node_id; empty when
	 * there is no such table or tableName is neither its table name nor its alias.
	 */
	public List<NodeTotal> getAllNodeName(Integer subId, String tableName) {
		final List<NodeTotal> nodes = new ArrayList<NodeTotal>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final SubNode sub = SubNode.findById(subId, conn);
			if (null == sub || !(sub.getSubTableName().equals(tableName) || sub.getAlias().equals(tableName))) {
				return nodes;
			}
			ps = conn.prepareStatement("select u.nid, t.node_id, t.name, t.`desc` from " + sub.getSubTableName()
					+ " t join ai_unindex_node u on u.sub_node_table_index = ? and u.sub_id_in_table = t.node_id"
					+ " order by t.node_id");
			ps.setInt(1, sub.getSubId());
			rs = ps.executeQuery();
			while (rs.next()) {
				nodes.add(new NodeTotal(rs.getInt(1), rs.getInt(2), null == rs.getString(3) ? "" : rs.getString(3),
						null == rs.getString(4) ? "" : rs.getString(4)));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return nodes;
	}

	/**
	 * [{"nid":12,"nodeId":3,"name":"...","desc":"..."}, ...]
	 */
	public String list2json(List<NodeTotal> list) {
		return new Gson().toJson(list);
	}
}
