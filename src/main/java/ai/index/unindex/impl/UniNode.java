package ai.index.unindex.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The unified node index ai_unindex_node(nid, sub_node_table_index, sub_id_in_table): the uid of
 * every node, hybrid and set -> its node table (registry sub_id) and its node_id there.
 */
public class UniNode {

	/**
	 * The uids of every node, hybrid and set, ascending; on a failing query the uids read so far.
	 */
	public List<Integer> getAllUids() {
		final List<Integer> uids = new ArrayList<Integer>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select nid from ai_unindex_node order by nid");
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

	/**
	 * Left: the sub_id of the node table of the uid, right: its node_id there; null when the uid is
	 * not in the index.
	 */
	public Pair<Integer, Integer> getSubNode(int uid, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select sub_node_table_index, sub_id_in_table from ai_unindex_node where nid = ?");
			ps.setInt(1, uid);
			rs = ps.executeQuery();
			return rs.next() ? Pair.of(rs.getInt(1), rs.getInt(2)) : null;
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/**
	 * The uid of the vertex of the name (the lowest, over every registered node table); -1 when
	 * there is none. A table that cannot be read is reported and left out.
	 */
	public int getUidByName(String name) {
		int uid = -1;
		IConn conn = new Conn();
		try {
			for (SubNode sub : SubNode.listAll(conn)) {
				PreparedStatement ps = null;
				ResultSet rs = null;
				try {
					ps = conn.prepareStatement("select min(u.nid) from " + sub.getSubTableName() + " t join ai_unindex_node u"
							+ " on u.sub_node_table_index = ? and u.sub_id_in_table = t.node_id where t.name = ?");
					ps.setInt(1, sub.getSubId());
					ps.setString(2, name);
					rs = ps.executeQuery();
					if (rs.next() && null != rs.getObject(1) && (-1 == uid || rs.getInt(1) < uid)) {
						uid = rs.getInt(1);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					BaseIndex.closeConnection(rs, ps, null);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return uid;
	}

	/**
	 * Points the uid to the row nodeId of the node table registered under subId, on the caller's
	 * connection.
	 */
	public void updateSubNode(int subId, int nodeId, int uid, IConn conn) throws SQLException {
		BaseIndex.update(conn, "update ai_unindex_node set sub_node_table_index = ?, sub_id_in_table = ? where nid = ?",
				subId, nodeId, uid);
	}

	/**
	 * Adds the row uid -> (subId, nodeId) on the caller's connection.
	 */
	public void addSubNode(int uid, int subId, int nodeId, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert into ai_unindex_node(nid, sub_node_table_index, sub_id_in_table) values(?, ?, ?)");
			ps.setInt(1, uid);
			ps.setInt(2, subId);
			ps.setInt(3, nodeId);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}
}
