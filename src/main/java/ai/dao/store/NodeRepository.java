package ai.dao.store;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.DictZindex;
import ai.index.QuickZindex;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.impl.UniDict;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniNode;
import ai.mapping.bitmap.impl.BitGroup;
import ai.utils.StringUtils;
import ai.utils.UniHashUtils;
import ai.vertex.BaseVertex;
import ai.vertex.hybrid.BaseHybrid;
import ai.vertex.node.BaseNode;
import ai.vertex.node.NodeData;
import ai.vertex.set.BaseSet;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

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

	/**
	 * Recomputes the comments of the dictionary entries dids from the nodes that hold them
	 * (ai_zindex_dict) and the plain texts of those in the node hash (UniHash): each entry's comments
	 * are cleared, then UniDict.updateDescriptiveInfo is given the plain text of every holder (type 1
	 * for Chinese text, 2 otherwise; desc stays), which keeps the closest. An entry no hashed node
	 * holds is left without comments. One transaction; an error is printed and rolls back.
	 */
	public void uniDictCommentUpdate(List<Integer> dids) {
		final Map<Integer, String> texts = new UniHash().getPlainTexts();
		final UniDict uniDict = new UniDict();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn.setAutoCommit(false);
			for (int did : dids) {
				BaseIndex.update(conn, "update ai_unindex_dict set comments = null where did = ?", did);
				final List<String> holders = new ArrayList<String>();
				ps = conn.prepareStatement("select uid from ai_zindex_dict where did = ? order by uid");
				ps.setInt(1, did);
				rs = ps.executeQuery();
				while (rs.next()) {
					final String text = texts.get(rs.getInt(1));
					if (null != text && !text.trim().isEmpty()) {
						holders.add(text);
					}
				}
				BaseIndex.closeConnection(rs, ps, null);
				rs = null;
				ps = null;
				for (String text : holders) {
					uniDict.updateDescriptiveInfo(did, StringUtils.isChinese(text) ? 1 : 2, text, null, conn);
				}
			}
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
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
	 * Deletes the row of the node uid in its table, its ai_unindex_node row and its node hash row
	 * (ai_unindex_hash), on the caller's connection (no commit).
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
		BaseIndex.update(conn, "delete from ai_unindex_hash where uid = ?", uid);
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

	/**
	 * Deletes each vertex: its row and ai_unindex_node row (deleteNodeDelegate), the bitmap group of
	 * a hybrid or set and its word index rows (ai_zindex_dict, ai_zindex_quick); its edges are left
	 * to the caller. Uids not in ai_unindex_node are skipped.
	 * One transaction.
	 */
	public void deleteNode(Collection<Integer> uids) throws IOException {
		if (uids.isEmpty()) {
			return;
		}
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			for (Integer uid : uids) {
				final BaseVertex vertex = probeVertex(uid);
				if (null == vertex) {
					continue;
				}
				if (vertex instanceof BaseHybrid) {
					deleteHybridDelegate(conn, uid);
				} else if (vertex instanceof BaseSet) {
					deleteSetDelegate(conn, uid);
				} else {
					deleteNodeDelegate(conn, uid);
				}
				new DictZindex().delete(uid, conn);
				new QuickZindex().delete(uid, conn);
			}
			conn.commit();
		} catch (SQLException e) {
			rollback(conn);
			throw new IOException("Failed to delete the vertices " + uids, e);
		} finally {
			conn.close();
		}
	}

	/**
	 * Adds the node to the node table dataset as BaseNode.addNode does.
	 * 
	 * @return the new uid; -1 when no node table has the alias, -7 when an attribute is not a
	 *         column of the table
	 */
	public int addNode(String dataset, NodeData data) throws IOException {
		return BaseNode.addNode(dataset, data);
	}

	/**
	 * Changes the attributes of the node, hybrid or set uid as BaseNode.updateNode does.
	 * 
	 * @return the uid; -1 when the uid or its row is missing, -7 when an attribute is not a column
	 *         of its table, -9 on a database error
	 */
	public int updateNode(int uid, NodeData data) {
		return BaseNode.updateNode(uid, data);
	}

	/**
	 * Adds the hybrid to the hybrid table dataset as BaseHybrid.defineHybrid does, the members in
	 * their iteration order.
	 */
	public int defineHybrid(String dataset, NodeData data, Collection<Integer> members) throws IOException {
		return BaseHybrid.defineHybrid(dataset, data, new ArrayList<Integer>(members));
	}

	/**
	 * Changes the attributes of the hybrid uid (updateNode), then makes the members its bitmap group
	 * (seq 0..n-1) in place of the old one and writes its node hash row again (one transaction).
	 * 
	 * @return the uid, or the code of updateNode when it failed
	 */
	public int updateHybrid(int uid, NodeData data, List<Integer> members) throws IOException {
		final int status = updateNode(uid, data);
		if (status != uid) {
			return status;
		}
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			BaseIndex.update(conn, "delete from ai_bitmap_group where gid = ?", uid);
			new BitGroup().addGroup(uid, members, conn);
			UniHashUtils.hashVertex(uid, conn);
			conn.commit();
			return uid;
		} catch (SQLException e) {
			rollback(conn);
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * Moves each vertex (uid -> alias) to the node table registered under the alias, keeping its
	 * uid (see moveRow), one transaction each. A uid that is not indexed, an alias no node table
	 * has and a vertex already in that table are left as they are.
	 */
	public void migrateNodesByAlias(Map<Integer, String> migration) throws IOException {
		IConn conn = new Conn();
		try {
			for (Map.Entry<Integer, String> entry : migration.entrySet()) {
				final Pair<Integer, Integer> ref = uniNode.getSubNode(entry.getKey(), conn);
				final SubNode target = SubNode.findByAlias(entry.getValue(), conn);
				final SubNode source = null == ref ? null : SubNode.findById(ref.getLeft(), conn);
				if (null == source || null == target || source.getSubId() == target.getSubId()) {
					System.out.println("[DEBUG] Not migrated: " + entry.getKey() + " -> " + entry.getValue());
					continue;
				}
				try {
					conn.setAutoCommit(false);
					moveRow(source, ref.getRight(), target, conn);
					conn.commit();
				} catch (SQLException e) {
					rollback(conn);
					throw e;
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * Moves the rows nodeIds of the node table registered under the sub_id srcTableId to the one
	 * registered under targetTableId, keeping their uids (see moveRow), in one transaction; ids
	 * with no row are skipped.
	 * 
	 * @return the number of rows moved; -1 when either table is not registered, -3 on a database
	 *         error
	 */
	public int nodeMigrate(int srcTableId, int targetTableId, List<Integer> nodeIds) {
		IConn conn = new Conn();
		try {
			final SubNode source = SubNode.findById(srcTableId, conn);
			final SubNode target = SubNode.findById(targetTableId, conn);
			if (null == source || null == target) {
				return -1;
			}
			int moved = 0;
			conn.setAutoCommit(false);
			for (int nodeId : nodeIds) {
				if (moveRow(source, nodeId, target, conn)) {
					++moved;
				}
			}
			conn.commit();
			return moved;
		} catch (SQLException e) {
			e.printStackTrace();
			rollback(conn);
		} finally {
			conn.close();
		}
		return -3;
	}

	/**
	 * On the caller's connection (no commit): copies the row nodeId of the source table into the
	 * target table (the columns both tables have but node_id; the others are dropped), points the
	 * ai_unindex_node row of the old row to the new one and deletes the old row.
	 * 
	 * @return whether there was such a row
	 */
	private boolean moveRow(SubNode source, int nodeId, SubNode target, IConn conn) throws SQLException {
		final List<String> columns = new ArrayList<String>();
		final List<String> values = new ArrayList<String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select * from " + target.getSubTableName() + " where 1 = 0");
			rs = ps.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			final List<String> targetColumns = new ArrayList<String>();
			for (int i = 1; i <= meta.getColumnCount(); ++i) {
				targetColumns.add(meta.getColumnName(i));
			}
			BaseIndex.closeConnection(rs, ps, null);

			ps = conn.prepareStatement("select * from " + source.getSubTableName() + " where node_id = ?");
			ps.setInt(1, nodeId);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return false;
			}
			meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); ++i) {
				if (!"node_id".equals(meta.getColumnName(i)) && targetColumns.contains(meta.getColumnName(i))) {
					columns.add(meta.getColumnName(i));
					values.add(rs.getString(i));
				}
			}
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;

			final StringBuilder sql = new StringBuilder("insert into ").append(target.getSubTableName()).append(" (");
			final StringBuilder params = new StringBuilder();
			for (int i = 0; i < columns.size(); ++i) {
				sql.append(i > 0 ? ", `" : "`").append(columns.get(i)).append("`");
				params.append(i > 0 ? ", ?" : "?");
			}
			ps = conn.prepareStatement(sql.append(") values (").append(params).append(")").toString(),
					new String[] { "node_id" });
			for (int i = 0; i < values.size(); ++i) {
				if (null == values.get(i)) {
					ps.setNull(i + 1, Types.VARCHAR);
				} else {
					ps.setString(i + 1, values.get(i));
				}
			}
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			rs.next();
			final int newId = rs.getInt(1);
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;
			ps = null;

			BaseIndex.update(conn, "update ai_unindex_node set sub_node_table_index = ?, sub_id_in_table = ?"
					+ " where sub_node_table_index = ? and sub_id_in_table = ?", target.getSubId(), newId,
					source.getSubId(), nodeId);
			BaseIndex.update(conn, "delete from " + source.getSubTableName() + " where node_id = ?", nodeId);
			return true;
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	private static void rollback(IConn conn) {
		try {
			conn.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
