package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.BaseUnindex;
import ai.utils.UniHashUtils;
import ai.vertex.BaseVertex;
import ai.vertex.hybrid.impl.Operation;
import ai.vertex.node.BaseNode;
import ai.vertex.set.impl.Status;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The command nodes, and the unified index of them (唯一索引节点树): the rows of ai_unindex_node
 * whose node table is registered (ai_subindex_node.class_name) under a command-node class. A command
 * node may be registered under an aspect (ai_unindex_node.aspect_id). A name is looked up over all
 * command-node tables.
 */
public class CommandNode extends BaseNode {
	/** The classes of the command nodes. */
	private static final List<String> CLASSES = Arrays.asList(Action.class.getName(), Measure.class.getName(),
			Status.class.getName(), Target.class.getName(), Command.class.getName(), Argument.class.getName(),
			Operation.class.getName());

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

	/**
	 * Whether a command node of the name is in the unified index.
	 */
	public boolean checkNameExist(String name) {
		return !findUids(name).isEmpty();
	}

	/**
	 * Whether a command node of the name is in the unified index under the aspect.
	 */
	public boolean checkExist(String aspect, String name) {
		final List<Integer> uids = findUids(name);
		if (uids.isEmpty()) {
			return false;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select exists(select 1 from ai_unindex_node where aspect_id = ? and nid in ("
					+ String.join(", ", Collections.nCopies(uids.size(), "?")) + "))");
			ps.setInt(1, Integer.parseInt(aspect));
			for (int i = 0; i < uids.size(); ++i) {
				ps.setInt(i + 2, uids.get(i));
			}
			rs = ps.executeQuery();
			return rs.next() && rs.getBoolean(1);
		} catch (SQLException | NumberFormatException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return false;
	}

	/**
	 * Registers the command nodes of the name under the aspect; whether one was changed.
	 */
	public boolean updateAspectId(String aspect, String name) {
		final List<Integer> uids = findUids(name);
		if (uids.isEmpty()) {
			return false;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("update ai_unindex_node set aspect_id = ? where nid in ("
					+ String.join(", ", Collections.nCopies(uids.size(), "?")) + ")");
			ps.setInt(1, Integer.parseInt(aspect));
			for (int i = 0; i < uids.size(); ++i) {
				ps.setInt(i + 2, uids.get(i));
			}
			return ps.executeUpdate() > 0;
		} catch (SQLException | NumberFormatException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return false;
	}

	/**
	 * The aspect the command node of the name (the lowest uid) is registered under; null when there
	 * is no such node or it has no aspect.
	 */
	public String queryAspectId(String name) {
		final List<Integer> uids = findUids(name);
		if (uids.isEmpty()) {
			return null;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select aspect_id from ai_unindex_node where nid = ?");
			ps.setInt(1, uids.get(0));
			rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return null;
	}

	/**
	 * The uid of the command node of the name (the lowest); -1 when there is none.
	 */
	public int getUidByName(String name) {
		final List<Integer> uids = findUids(name);
		return uids.isEmpty() ? -1 : uids.get(0);
	}

	/**
	 * Gives the vertex, a row of the node table registered under its class, a new uid in the
	 * unified index, under its aspect (getAspect, when not null), indexes its name and writes its
	 * node hash row, in one transaction. The row is the vertex's node_id (getUid) when > 0, else the
	 * row of its name.
	 * 
	 * @return whether it was added; false also when no node table is registered under its class, the
	 *         row is missing or the aspect is no number
	 */
	public boolean addNewNode(BaseVertex vertex) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select min(sub_id) from ai_subindex_node where class_name = ?");
			ps.setString(1, vertex.getClass().getName());
			rs = ps.executeQuery();
			final SubNode sub = rs.next() && null != rs.getObject(1) ? SubNode.findById(rs.getInt(1), conn) : null;
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;
			ps = null;
			if (null == sub) {
				return false;
			}
			final int nodeId = vertex.getUid() > 0 ? vertex.getUid() : findNodeId(sub.getSubTableName(), vertex.getName());
			if (nodeId <= 0) {
				return false;
			}
			final Integer aspect = null == vertex.getAspect() ? null : Integer.valueOf(vertex.getAspect());
			final Set<Integer> dids = null == vertex.getName() ? new HashSet<Integer>() : lookupWords(vertex.getName());
			// An operation's uid is its gid, the uid BitGroup reserved for its bitmap group (its node_id).
			final int uid = vertex instanceof Operation ? ((Operation) vertex).getGid() : BaseUnindex.getNextAvailableUid();
			if (uid < 0) {
				return false;
			}

			conn.setAutoCommit(false);
			ps = conn.prepareStatement(
					"insert into ai_unindex_node(nid, sub_node_table_index, sub_id_in_table, aspect_id) values(?, ?, ?, ?)");
			ps.setInt(1, uid);
			ps.setInt(2, sub.getSubId());
			ps.setInt(3, nodeId);
			if (null == aspect) {
				ps.setNull(4, Types.INTEGER);
			} else {
				ps.setInt(4, aspect);
			}
			ps.executeUpdate();
			addDictIndexes(uid, dids, conn);
			UniHashUtils.hashVertex(uid, conn);
			conn.commit();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return false;
	}

	/**
	 * The uids of the command nodes of the name, ascending; empty on a database error.
	 */
	private List<Integer> findUids(String name) {
		final List<Integer> uids = new ArrayList<Integer>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (SubNode sub : listTables(conn)) {
				ps = conn.prepareStatement("select u.nid from ai_unindex_node u join " + sub.getSubTableName()
						+ " t on t.node_id = u.sub_id_in_table where u.sub_node_table_index = ? and t.name = ?");
				ps.setInt(1, sub.getSubId());
				ps.setString(2, name);
				rs = ps.executeQuery();
				while (rs.next()) {
					uids.add(rs.getInt(1));
				}
				BaseIndex.closeConnection(rs, ps, null);
				rs = null;
				ps = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			uids.clear();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		Collections.sort(uids);
		return uids;
	}

	/**
	 * The node tables registered under the command-node classes, by sub_id; the caller's connection
	 * stays open.
	 */
	public static List<SubNode> listTables(IConn conn) throws SQLException {
		final List<SubNode> tables = new ArrayList<SubNode>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select sub_id from ai_subindex_node where class_name in ("
					+ String.join(", ", Collections.nCopies(CLASSES.size(), "?")) + ") order by sub_id");
			for (int i = 0; i < CLASSES.size(); ++i) {
				ps.setString(i + 1, CLASSES.get(i));
			}
			rs = ps.executeQuery();
			final List<Integer> subIds = new ArrayList<Integer>();
			while (rs.next()) {
				subIds.add(rs.getInt(1));
			}
			for (int subId : subIds) {
				final SubNode sub = SubNode.findById(subId, conn);
				if (null != sub) {
					tables.add(sub);
				}
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return tables;
	}
}
