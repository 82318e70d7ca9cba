package ai.index.subindex.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One registered node table (a row of ai_subindex_node), and the reader of that registry. A row
 * whose table name is not a valid table name counts as not registered.
 */
public class SubNode {
	private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z0-9_]+");

	private static final String SELECT = "select sub_id, alias, table_name, type from ai_subindex_node";

	private int subId = -1;
	private String alias;
	private String subTableName;
	private String type;

	public int getSubId() {
		return subId;
	}

	public String getAlias() {
		return alias;
	}

	public String getSubTableName() {
		return subTableName;
	}

	/** 'node', 'hybrid' or 'set'. */
	public String getType() {
		return type;
	}

	/**
	 * The sub_id of the node table registered under the alias; -1 when there is none or on a
	 * database error.
	 */
	public int getSubIDByAlias(String alias) {
		IConn conn = new Conn();
		try {
			final SubNode sub = findByAlias(alias, conn);
			return null == sub ? -1 : sub.getSubId();
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		} finally {
			conn.close();
		}
	}

	/**
	 * The node table registered under the alias; null when there is none.
	 */
	public static SubNode findByAlias(String alias, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(SELECT + " where alias = ?");
			ps.setString(1, alias);
			List<SubNode> found = read(ps);
			return found.isEmpty() ? null : found.get(0);
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	/**
	 * The node table registered under the sub_id; null when there is none.
	 */
	public static SubNode findById(int subId, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(SELECT + " where sub_id = ?");
			ps.setInt(1, subId);
			List<SubNode> found = read(ps);
			return found.isEmpty() ? null : found.get(0);
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	/**
	 * Every registered node table, by sub_id.
	 */
	public static List<SubNode> listAll(IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(SELECT + " order by sub_id");
			return read(ps);
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	private static List<SubNode> read(PreparedStatement ps) throws SQLException {
		final List<SubNode> result = new ArrayList<SubNode>();
		try (ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String table = rs.getString("table_name");
				if (null == table || !TABLE_NAME.matcher(table).matches()) {
					System.out.println("[DEBUG] Bad node table name: " + table);
					continue;
				}
				SubNode sub = new SubNode();
				sub.subId = rs.getInt("sub_id");
				sub.alias = rs.getString("alias");
				sub.subTableName = table;
				sub.type = rs.getString("type");
				result.add(sub);
			}
		}
		return result;
	}
}
