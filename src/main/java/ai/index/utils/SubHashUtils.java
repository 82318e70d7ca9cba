package ai.index.utils;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubAspect;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.BaseUnindex;
import ai.index.unindex.impl.UniNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Upkeep of the joins between the node tables and the unified index.
 */
public class SubHashUtils {

	private static final String NODE_PREFIX = "ai_node_";
	private static final String ASPECT_PREFIX = "ai_aspect_";

	/**
	 * Brings the sub index up to date with the tables of the database: every table ai_node_<alias>
	 * that no ai_subindex_node row names and that has the columns node_id, name and desc is
	 * registered as a node table (alias <alias>, class ai.vertex.node.BaseNode, dimension 1, no
	 * attribute group, type 'node', no category); every table ai_aspect_<alias> that no
	 * ai_subindex_aspect row names and that has the columns id, parent_uid, child_uid and direction
	 * is registered as an aspect (class ai.aspect.BaseAspect, relation 0). A table whose alias is
	 * taken is left out. One transaction; errors are printed.
	 */
	public static void initSubHashTable() {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final Set<String> nodeTables = new HashSet<String>();
			final Set<String> nodeAliases = new HashSet<String>();
			final Set<String> aspectTables = new HashSet<String>();
			final Set<String> aspectAliases = new HashSet<String>();
			readNames("select table_name, alias from ai_subindex_node", nodeTables, nodeAliases, conn);
			readNames("select table_name, alias from ai_subindex_aspect", aspectTables, aspectAliases, conn);

			final List<String> tables = new ArrayList<String>();
			ps = conn.prepareStatement("select table_name from information_schema.tables where table_schema = database()"
					+ " order by table_name");
			rs = ps.executeQuery();
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;
			ps = null;

			conn.setAutoCommit(false);
			for (String table : tables) {
				if (!SubAspect.isTableName(table)) {
					continue;
				}
				if (table.startsWith(NODE_PREFIX) && !nodeTables.contains(table)
						&& register(table, NODE_PREFIX, nodeAliases, "select node_id, name, `desc` from ",
								"insert into ai_subindex_node(alias, table_name, class_name, dimension, attr_gid, type)"
										+ " values(?, ?, 'ai.vertex.node.BaseNode', 1, 0, 'node')", conn)) {
					System.out.println("[DEBUG] Node table registered: " + table);
				} else if (table.startsWith(ASPECT_PREFIX) && !aspectTables.contains(table)
						&& register(table, ASPECT_PREFIX, aspectAliases, "select id, parent_uid, child_uid, direction from ",
								"insert into ai_subindex_aspect(alias, table_name, class_name, relation_id)"
										+ " values(?, ?, 'ai.aspect.BaseAspect', 0)", conn)) {
					System.out.println("[DEBUG] Aspect table registered: " + table);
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

	private static void readNames(String sql, Set<String> tables, Set<String> aliases, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				tables.add(rs.getString(1));
				aliases.add(rs.getString(2));
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/**
	 * Registers the table under the alias its name gives (the prefix cut off) with the insert, when
	 * the alias is free and the probe (columns, then the table name) finds the columns.
	 */
	private static boolean register(String table, String prefix, Set<String> aliases, String probe, String insert, IConn conn)
			throws SQLException {
		final String alias = table.substring(prefix.length());
		if (alias.isEmpty() || aliases.contains(alias)) {
			return false;
		}
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(probe + table + " where 1 = 0");
			ps.executeQuery().close();
		} catch (SQLException e) {
			System.out.println("[DEBUG] Not registered, columns missing: " + table);
			return false;
		} finally {
			BaseIndex.closeConnection(ps);
		}
		try {
			ps = conn.prepareStatement(insert);
			ps.setString(1, alias);
			ps.setString(2, table);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
		aliases.add(alias);
		return true;
	}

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

	/**
	 * Does for the aspect tables what initTableJoinsData does for the node tables: every row of a
	 * registered aspect table that has no ai_unindex_edge row gets one, with a new uid. One
	 * transaction per table; errors are printed.
	 */
	public static void fulfillTableJoinsData() {
		IConn conn = new Conn();
		try {
			for (SubAspect aspect : new SubAspect().listAspect()) {
				fulfillTableJoinsData(aspect, conn);
			}
		} finally {
			conn.close();
		}
	}

	private static void fulfillTableJoinsData(SubAspect aspect, IConn conn) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final List<Integer> ids = new ArrayList<Integer>();
			ps = conn.prepareStatement("select t.id from " + aspect.getSubTableName() + " t where not exists"
					+ " (select 1 from ai_unindex_edge u where u.sub_aspect_table_index = ? and u.sub_id_in_table = t.id)"
					+ " order by t.id");
			ps.setInt(1, aspect.getSubId());
			rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;
			ps = null;
			if (ids.isEmpty()) {
				return;
			}

			conn.setAutoCommit(false);
			ps = conn.prepareStatement("insert into ai_unindex_edge(eid, sub_aspect_table_index, sub_id_in_table) values(?, ?, ?)");
			for (int id : ids) {
				final int uid = BaseUnindex.getNextAvailableUid();
				if (uid < 0) {
					throw new SQLException("No uid for row " + id + " of " + aspect.getSubTableName());
				}
				ps.setInt(1, uid);
				ps.setInt(2, aspect.getSubId());
				ps.setInt(3, id);
				ps.executeUpdate();
			}
			conn.commit();
			System.out.println("[DEBUG] Rows of " + aspect.getSubTableName() + " given a uid: " + ids.size());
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
