package ai.utils.db;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Finding and repairing broken entries of the node tables, the unified node index and the bitmap
 * groups. Errors are printed; what was found or done so far stands.
 */
public class CleanNodeUtils {
	private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z0-9_]+");

	/**
	 * In every node table of type 'node', of the rows with the same name (compared exactly) keeps the
	 * one with the lowest node_id: the edges (parent_uid, child_uid of every registered aspect table)
	 * and group members (ai_bitmap_group.uid) of the uids of the others are pointed at its uid, and
	 * the rows of the others are deleted (their uids stay in ai_unindex_node, as missed nodes). When
	 * the kept row has no uid, the uid of a duplicate is moved to it. One transaction per table.
	 */
	public static void cleanDuplicate() {
		IConn conn = new Conn();
		try {
			final List<String> aspectTables = getAspectTables(conn);
			for (SubNode sub : SubNode.listAll(conn)) {
				if ("node".equals(sub.getType())) {
					cleanDuplicate(sub, aspectTables, conn);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
	}

	private static void cleanDuplicate(SubNode sub, List<String> aspectTables, IConn conn) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// node_id of each duplicate -> node_id of the row kept
			final Map<Integer, Integer> duplicates = new LinkedHashMap<Integer, Integer>();
			final Map<String, Integer> firsts = new HashMap<String, Integer>();
			ps = conn.prepareStatement("select node_id, name from " + sub.getSubTableName()
					+ " where name is not null order by node_id");
			rs = ps.executeQuery();
			while (rs.next()) {
				final Integer first = firsts.putIfAbsent(rs.getString(2), rs.getInt(1));
				if (null != first) {
					duplicates.put(rs.getInt(1), first);
				}
			}
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;
			ps = null;
			if (duplicates.isEmpty()) {
				return;
			}

			// node_id -> uid of the table
			final Map<Integer, Integer> uids = new HashMap<Integer, Integer>();
			ps = conn.prepareStatement("select sub_id_in_table, nid from ai_unindex_node where sub_node_table_index = ? order by nid desc");
			ps.setInt(1, sub.getSubId());
			rs = ps.executeQuery();
			while (rs.next()) {
				uids.put(rs.getInt(1), rs.getInt(2));
			}
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;
			ps = null;

			conn.setAutoCommit(false);
			for (Map.Entry<Integer, Integer> duplicate : duplicates.entrySet()) {
				final Integer uid = uids.get(duplicate.getKey());
				final Integer keptUid = uids.get(duplicate.getValue());
				if (null != uid && null == keptUid) {
					BaseIndex.update(conn, "update ai_unindex_node set sub_id_in_table = ? where nid = ?", duplicate.getValue(), uid);
					uids.put(duplicate.getValue(), uid);
				} else if (null != uid) {
					for (String aspectTable : aspectTables) {
						BaseIndex.update(conn, "update " + aspectTable + " set parent_uid = ? where parent_uid = ?", keptUid, uid);
						BaseIndex.update(conn, "update " + aspectTable + " set child_uid = ? where child_uid = ?", keptUid, uid);
					}
					BaseIndex.update(conn, "update ai_bitmap_group set uid = ? where uid = ?", keptUid, uid);
				}
				BaseIndex.update(conn, "delete from " + sub.getSubTableName() + " where node_id = ?", duplicate.getKey());
			}
			conn.commit();
			System.out.println("[DEBUG] Duplicated nodes deleted from " + sub.getSubTableName() + ": " + duplicates.size());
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
	 * The table names of the registered aspects.
	 */
	private static List<String> getAspectTables(IConn conn) throws SQLException {
		final List<String> tables = new ArrayList<String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select table_name from ai_subindex_aspect order by sub_id");
			rs = ps.executeQuery();
			while (rs.next()) {
				final String table = rs.getString(1);
				if (null != table && TABLE_NAME.matcher(table).matches()) {
					tables.add(table);
				} else {
					System.out.println("[DEBUG] Bad aspect table name: " + table);
				}
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return tables;
	}


	/**
	 * The uids of ai_unindex_node whose row in their node table is gone, or whose node table is no
	 * longer registered.
	 */
	public static List<Integer> getMissedNodes() {
		final List<Integer> missed = new ArrayList<Integer>();
		IConn conn = new Conn();
		try {
			readUids(conn, missed, "select u.nid from ai_unindex_node u where not exists"
					+ " (select 1 from ai_subindex_node s where s.sub_id = u.sub_node_table_index) order by u.nid");
			for (SubNode sub : SubNode.listAll(conn)) {
				try {
					readUids(conn, missed, "select u.nid from ai_unindex_node u where u.sub_node_table_index = ?"
							+ " and not exists (select 1 from " + sub.getSubTableName()
							+ " t where t.node_id = u.sub_id_in_table) order by u.nid", sub.getSubId());
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return missed;
	}

	/**
	 * Adds the ints of the first column the query with the int parameters gives to uids.
	 */
	private static void readUids(IConn conn, Collection<Integer> uids, String sql, int... params) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; ++i) {
				ps.setInt(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				uids.add(rs.getInt(1));
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/**
	 * The uids of the hybrids that have no members, and of the hybrids and sets that have a member uid
	 * in neither ai_unindex_node nor ai_unindex_edge (a set, such as a status, may hold none).
	 */
	public static Set<Integer> getBrokenNodes() {
		final Set<Integer> broken = new LinkedHashSet<Integer>();
		IConn conn = new Conn();
		try {
			readUids(conn, broken, "select u.nid from ai_unindex_node u"
					+ " join ai_subindex_node s on s.sub_id = u.sub_node_table_index"
					+ " where s.type in ('hybrid', 'set') and (s.type = 'hybrid' and not exists (select 1 from ai_bitmap_group g where g.gid = u.nid)"
					+ " or exists (select 1 from ai_bitmap_group g where g.gid = u.nid"
					+ " and not exists (select 1 from ai_unindex_node n where n.nid = g.uid)"
					+ " and not exists (select 1 from ai_unindex_edge e where e.eid = g.uid))) order by u.nid");
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return broken;
	}

	/**
	 * Renumbers the seq of every bitmap group whose seqs are not 0..n-1 to 0..n-1, keeping their
	 * order. One transaction.
	 */
	public static void correctGroupBitmapSequence() {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final List<Integer> gids = new ArrayList<Integer>();
			readUids(conn, gids, "select gid from ai_bitmap_group group by gid"
					+ " having min(seq) <> 0 or max(seq) <> count(*) - 1 order by gid");
			if (gids.isEmpty()) {
				return;
			}
			conn.setAutoCommit(false);
			for (int gid : gids) {
				final List<Integer> members = new ArrayList<Integer>();
				ps = conn.prepareStatement("select uid from ai_bitmap_group where gid = ? order by seq");
				ps.setInt(1, gid);
				rs = ps.executeQuery();
				while (rs.next()) {
					members.add(rs.getInt(1));
				}
				BaseIndex.closeConnection(rs, ps, null);
				rs = null;

				BaseIndex.update(conn, "delete from ai_bitmap_group where gid = ?", gid);
				ps = conn.prepareStatement("insert into ai_bitmap_group(gid, seq, uid) values(?, ?, ?)");
				for (int i = 0; i < members.size(); ++i) {
					ps.setInt(1, gid);
					ps.setInt(2, i);
					ps.setInt(3, members.get(i));
					ps.addBatch();
				}
				ps.executeBatch();
				BaseIndex.closeConnection(ps);
				ps = null;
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
}
