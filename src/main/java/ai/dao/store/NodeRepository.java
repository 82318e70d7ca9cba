package ai.dao.store;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.impl.UniNode;
import ai.vertex.BaseVertex;
import ai.vertex.hybrid.BaseHybrid;
import ai.vertex.node.BaseNode;
import ai.vertex.set.BaseSet;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Nodes, hybrids and sets by uid: their table through ai_unindex_node, their kind by the type of
 * the table in ai_subindex_node.
 */
public class NodeRepository {
	private final UniNode uniNode = new UniNode();

	/**
	 * The vertex uid: a BaseNode, BaseHybrid or BaseSet by the type of its table, with its name and
	 * desc; null when the uid, its table or its row is missing.
	 */
	public BaseVertex getVertex(int uid) throws IOException {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final Pair<Integer, Integer> ref = uniNode.getSubNode(uid, conn);
			final SubNode sub = null == ref ? null : SubNode.findById(ref.getLeft(), conn);
			if (null == sub) {
				return null;
			}
			ps = conn.prepareStatement("select name, `desc` from " + sub.getSubTableName() + " where node_id = ?");
			ps.setInt(1, ref.getRight());
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return newVertex(sub.getType(), uid, rs.getString(1), rs.getString(2));
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
	}

	/**
	 * A vertex for a uid that is in ai_unindex_node whatever became of its row or table (no name nor
	 * desc; a BaseNode when the table is no longer registered), so that it can be deleted; null when
	 * the uid is not in ai_unindex_node (or on a database error).
	 */
	public BaseVertex probeVertex(int uid) {
		IConn conn = new Conn();
		try {
			final Pair<Integer, Integer> ref = uniNode.getSubNode(uid, conn);
			if (null == ref) {
				return null;
			}
			final SubNode sub = SubNode.findById(ref.getLeft(), conn);
			return newVertex(null == sub ? null : sub.getType(), uid, null, null);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return null;
	}

	/**
	 * The uids of the nodes, hybrids and sets whose table is linked to the category named category
	 * (ai_subindex_node_category), ascending; on a failing query the ones read so far.
	 */
	public Collection<Integer> findNodesByCategory(String category) {
		final List<Integer> result = new ArrayList<Integer>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select u.nid from ai_unindex_node u"
					+ " join ai_subindex_node_category nc on nc.sub_id = u.sub_node_table_index"
					+ " join ai_subindex_category c on c.cid = nc.cid where c.name = ? order by u.nid");
			ps.setString(1, category);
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

	private static BaseVertex newVertex(String type, int uid, String name, String desc) {
		if ("hybrid".equals(type)) {
			return new BaseHybrid(uid, name, desc);
		} else if ("set".equals(type)) {
			return new BaseSet(uid, name, desc);
		}
		return new BaseNode(uid, name, desc);
	}

	/**
	 * Deletes the row of the node uid in its table and its ai_unindex_node row, on the caller's
	 * connection (no commit).
	 */
	public void deleteNodeDelegate(IConn conn, int uid) throws SQLException {
		final Pair<Integer, Integer> ref = uniNode.getSubNode(uid, conn);
		if (null == ref) {
			return;
		}
		final SubNode sub = SubNode.findById(ref.getLeft(), conn);
		if (null != sub) {
			BaseIndex.update(conn, "delete from " + sub.getSubTableName() + " where node_id = ?", ref.getRight());
		}
		BaseIndex.update(conn, "delete from ai_unindex_node where nid = ?", uid);
	}

	/**
	 * Deletes the hybrid uid as deleteNodeDelegate does, and its bitmap group, on the caller's
	 * connection (no commit).
	 */
	public void deleteHybridDelegate(IConn conn, int uid) throws SQLException {
		deleteNodeDelegate(conn, uid);
		BaseIndex.update(conn, "delete from ai_bitmap_group where gid = ?", uid);
	}

	/**
	 * Deletes the set uid as deleteNodeDelegate does, and its bitmap group, on the caller's
	 * connection (no commit).
	 */
	public void deleteSetDelegate(IConn conn, int uid) throws SQLException {
		deleteHybridDelegate(conn, uid);
	}

}
