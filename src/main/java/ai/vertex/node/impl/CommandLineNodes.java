package ai.vertex.node.impl;

import ai.aspect.impl.CommandLine;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.index.BaseIndex;
import ai.index.DictZindex;
import ai.index.QuickZindex;
import ai.index.subindex.impl.SubAspect;
import ai.index.subindex.impl.SubNode;
import ai.vertex.hybrid.impl.Operation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of the command and argument node tables (ai_node_command, ai_node_argument, registered
 * under the aliases "command" and "argument"): saving, changing and deleting them by name.
 */
final class CommandLineNodes {
	private CommandLineNodes() {
	}

	/**
	 * The node table registered under the alias; null when there is none or its name is no plain
	 * table name.
	 */
	static SubNode table(String alias, IConn conn) throws SQLException {
		final SubNode sub = SubNode.findByAlias(alias, conn);
		return null == sub || !SubAspect.isTableName(sub.getSubTableName()) ? null : sub;
	}

	/**
	 * Inserts the row (name, desc, then the other columns -> values) into the node table of the alias
	 * on the caller's connection.
	 * 
	 * @return its node_id; -1 when the table is not registered, -3 on a database error
	 */
	static int save(String alias, IConn conn, String[] columns, String... values) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final SubNode sub = table(alias, conn);
			if (null == sub) {
				return -1;
			}
			ps = conn.prepareStatement("insert into " + sub.getSubTableName() + " (`" + String.join("`, `", columns)
					+ "`) values (" + String.join(", ", Collections.nCopies(columns.length, "?")) + ")",
					new String[] { "node_id" });
			for (int i = 0; i < values.length; ++i) {
				if (null == values[i]) {
					ps.setNull(i + 1, Types.VARCHAR);
				} else {
					ps.setString(i + 1, values[i]);
				}
			}
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			return rs.next() ? rs.getInt(1) : -3;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return -3;
	}

	/**
	 * Sets the columns of the rows of the name in the node table of the alias; whether a row has the
	 * name.
	 */
	static boolean update(String alias, String name, String[] columns, String... values) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			final SubNode sub = table(alias, conn);
			if (null == sub) {
				return false;
			}
			ps = conn.prepareStatement("update " + sub.getSubTableName() + " set `" + String.join("` = ?, `", columns)
					+ "` = ? where name = ?");
			for (int i = 0; i < values.length; ++i) {
				if (null == values[i]) {
					ps.setNull(i + 1, Types.VARCHAR);
				} else {
					ps.setString(i + 1, values[i]);
				}
			}
			ps.setString(values.length + 1, name);
			return ps.executeUpdate() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return false;
	}

	/**
	 * Deletes the rows of the name in the node table of the alias in one transaction, with their
	 * uids (ai_unindex_node, word indexes, hash), the command lines touching them (aspect rows and
	 * ai_unindex_edge) and the operations merging one of those lines.
	 * 
	 * @return whether a row had the name; false on a database error (nothing is deleted then)
	 */
	static boolean delete(String alias, String name) {
		IConn conn = new Conn();
		try {
			final SubNode sub = table(alias, conn);
			if (null == sub) {
				return false;
			}
			final List<Integer> nodeIds = ints(conn, "select node_id from " + sub.getSubTableName() + " where name = ?", name);
			if (nodeIds.isEmpty()) {
				return false;
			}
			conn.setAutoCommit(false);
			final List<Integer> uids = ints(conn, "select nid from ai_unindex_node where sub_node_table_index = " + sub.getSubId()
					+ " and sub_id_in_table in (" + join(nodeIds) + ")");
			final SubAspect line = SubAspect.findByAlias(CommandLine.ALIAS);
			if (!uids.isEmpty() && null != line && SubAspect.isTableName(line.getSubTableName())) {
				final List<Integer> rows = ints(conn, "select id from " + line.getSubTableName() + " where parent_uid in ("
						+ join(uids) + ") or child_uid in (" + join(uids) + ")");
				if (!rows.isEmpty()) {
					final List<Integer> eids = ints(conn, "select eid from ai_unindex_edge where sub_aspect_table_index = "
							+ line.getSubId() + " and sub_id_in_table in (" + join(rows) + ")");
					if (!eids.isEmpty()) {
						final List<Integer> operations = ints(conn, "select distinct g.gid from ai_bitmap_group g"
								+ " join ai_unindex_node u on u.nid = g.gid join ai_subindex_node s on s.sub_id = u.sub_node_table_index"
								+ " where s.class_name = ? and g.uid in (" + join(eids) + ")", Operation.class.getName());
						for (int gid : operations) {
							new NodeRepository().deleteHybridDelegate(conn, gid);
							deleteIndexes(gid, conn);
						}
						for (int eid : eids) {
							new EdgeRepository().deleteEdgeDelegate(eid, conn);
						}
					}
					BaseIndex.update(conn, "delete from " + line.getSubTableName() + " where id in (" + join(rows) + ")");
				}
			}
			for (int uid : uids) {
				BaseIndex.update(conn, "delete from ai_unindex_node where nid = ?", uid);
				deleteIndexes(uid, conn);
			}
			BaseIndex.update(conn, "delete from " + sub.getSubTableName() + " where node_id in (" + join(nodeIds) + ")");
			conn.commit();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			conn.close();
		}
		return false;
	}

	/** Deletes the word index and hash rows of the uid on the caller's connection. */
	private static void deleteIndexes(int uid, IConn conn) throws SQLException {
		new DictZindex().delete(uid, conn);
		new QuickZindex().delete(uid, conn);
		BaseIndex.update(conn, "delete from ai_unindex_hash where uid = ?", uid);
	}

	/** The ints of the first column of the query with the string parameters. */
	private static List<Integer> ints(IConn conn, String sql, String... params) throws SQLException {
		final Set<Integer> result = new LinkedHashSet<Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; ++i) {
				ps.setString(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getInt(1));
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return new ArrayList<Integer>(result);
	}

	/** The ints joined by ", " (numbers only, so they may stand in the SQL text). */
	private static String join(List<Integer> ints) {
		final List<String> texts = new ArrayList<String>();
		for (int i : ints) {
			texts.add(Integer.toString(i));
		}
		return String.join(", ", texts);
	}
}
