package ai.utils;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;
import ai.index.unindex.impl.UniNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Builds the node hash ai_unindex_hash(uid, plain_text, brief_encoding) from the graph: one row per
 * node, hybrid and set uid of ai_unindex_node. The plain text is the vertex's name; a hybrid or set
 * with no name has its members' plain texts concatenated in seq order (a member without one, such as
 * an edge, adds nothing). The brief encoding is the vertex's own uid for a node, and its members' uids
 * in ai_bitmap_group seq order, comma-separated, for a hybrid or set (its own uid when it has none).
 */
public class UniHashUtils {

	/** The width of the column brief_encoding. */
	private static final int BRIEF_MAX = 2048;

	/**
	 * Rebuilds the hash from the graph in one transaction; errors are printed and roll back.
	 */
	public static void generateAllHash() {
		writeHash(false);
	}

	/**
	 * Adds the rows of the uids that the hash lacks, in one transaction; rows there stay as they are.
	 */
	public static void fulfillUniHash() {
		writeHash(true);
	}

	/**
	 * Writes the row of the vertex uid as generateAllHash would, on the caller's connection (no
	 * commit): a hybrid or set with no name takes its members' plain texts from their own rows. A uid
	 * that is no vertex, or whose brief encoding is too long, is left without row.
	 */
	public static void hashVertex(int uid, IConn conn) throws SQLException {
		final String[] row = hashRow(uid, conn);
		if (null == row) {
			BaseIndex.update(conn, "delete from ai_unindex_hash where uid = ?", uid);
			return;
		}
		// an upsert: a delete of a row not there yet would lock the gap that concurrent stores insert into
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert into ai_unindex_hash(uid, plain_text, brief_encoding) values(?, ?, ?)"
					+ " on duplicate key update plain_text = values(plain_text), brief_encoding = values(brief_encoding)");
			ps.setInt(1, uid);
			ps.setString(2, row[0]);
			ps.setString(3, row[1]);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	/** The plain text and brief encoding of the vertex uid (see hashVertex); null for no row. */
	private static String[] hashRow(int uid, IConn conn) throws SQLException {
		final Pair<Integer, Integer> ref = new UniNode().getSubNode(uid, conn);
		final SubNode sub = null == ref ? null : SubNode.findById(ref.getLeft(), conn);
		if (null == sub) {
			return null;
		}
		final List<Integer> members = new ArrayList<Integer>();
		final StringBuilder text = new StringBuilder();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select t.name, g.uid, h.plain_text from " + sub.getSubTableName()
					+ " t left join ai_bitmap_group g on g.gid = ? left join ai_unindex_hash h on h.uid = g.uid"
					+ " where t.node_id = ? order by g.seq");
			// only a hybrid or set has members (see Graph.members)
			ps.setInt(1, "hybrid".equals(sub.getType()) || "set".equals(sub.getType()) ? uid : -1);
			ps.setInt(2, ref.getRight());
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			final String name = rs.getString(1);
			do {
				if (null != rs.getObject(2)) {
					members.add(rs.getInt(2));
					text.append(null == rs.getString(3) ? "" : rs.getString(3));
				}
			} while (rs.next());
			final String brief = members.isEmpty() ? Integer.toString(uid) : StringUtils.join(members, ",");
			return brief.length() > BRIEF_MAX ? null
					: new String[] { null != name && !name.trim().isEmpty() ? name : text.toString(), brief };
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/** The brief encoding the node hash holds for the uid; null when it has no row for it. */
	public static String encodeBrief(int uid) {
		final UniHashEntry entry = new UniHash().findByUid(uid);
		return null == entry ? null : entry.getBriefEncoding();
	}

	/**
	 * The node encoding (HybridEncodingTree) of the uid one level deep: "(" the plain text of each
	 * member as a leaf ")" for a hybrid or set, "(" its plain text ")" for a node; null when the
	 * node hash has no row for it.
	 */
	public static String encodeShort(int uid) {
		return encode(uid, new UniHash(), 1, new HashSet<Integer>());
	}

	/** The full node encoding of the uid, its members written down to the nodes (see encodeShort). */
	public static String encodeLong(int uid) {
		return encodeLong(uid, new UniHash());
	}

	/** encodeLong read from the node hash given. */
	public static String encodeLong(int uid, UniHash hash) {
		return encode(uid, hash, Integer.MAX_VALUE, new HashSet<Integer>());
	}

	/** A member without row, or in a member cycle, adds nothing. */
	private static String encode(int uid, UniHash hash, int depth, Set<Integer> path) {
		final UniHashEntry entry = hash.findByUid(uid);
		if (null == entry || !path.add(uid)) {
			return null;
		}
		final String[] members = entry.getBriefEncoding().split(",");
		if (depth == 0 || (members.length == 1 && members[0].trim().equals(Integer.toString(uid)))) {
			path.remove(uid);
			return "(" + entry.getPlainText() + ")";
		}
		final StringBuilder sb = new StringBuilder("(");
		for (String member : members) {
			final String encoding = encode(Integer.parseInt(member.trim()), hash, depth - 1, path);
			sb.append(null == encoding ? "" : encoding);
		}
		path.remove(uid);
		return sb.append(')').toString();
	}

	private static void writeHash(boolean missingOnly) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final Graph graph = new Graph(conn);
			final Set<Integer> present = new HashSet<Integer>();
			if (missingOnly) {
				ps = conn.prepareStatement("select uid from ai_unindex_hash");
				rs = ps.executeQuery();
				while (rs.next()) {
					present.add(rs.getInt(1));
				}
				BaseIndex.closeConnection(rs, ps, null);
				rs = null;
			}

			conn.setAutoCommit(false);
			if (!missingOnly) {
				conn.executeUpdate("delete from ai_unindex_hash");
			}
			ps = conn.prepareStatement("insert into ai_unindex_hash(uid, plain_text, brief_encoding) values(?, ?, ?)");
			int count = 0;
			for (int uid : graph.names.keySet()) {
				if (present.contains(uid)) {
					continue;
				}
				final String brief = graph.briefEncoding(uid);
				if (brief.length() > BRIEF_MAX) {
					System.out.println("[DEBUG] Brief encoding of " + uid + " too long, no hash row");
					continue;
				}
				ps.setInt(1, uid);
				ps.setString(2, graph.plainText(uid));
				ps.setString(3, brief);
				ps.addBatch();
				if (++count % 1000 == 0) {
					ps.executeBatch();
				}
			}
			ps.executeBatch();
			conn.commit();
			System.out.println("[DEBUG] Hash rows written: " + count);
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

	/**
	 * The vertices of the graph: names by uid, the types of their tables, the bitmap groups.
	 */
	private static class Graph {
		/** uid -> name (null when none), by uid. */
		final Map<Integer, String> names = new LinkedHashMap<Integer, String>();
		final Map<Integer, String> types = new HashMap<Integer, String>();
		final Map<Integer, List<Integer>> groups = new HashMap<Integer, List<Integer>>();
		private final Map<Integer, String> texts = new HashMap<Integer, String>();
		private final Set<Integer> visiting = new HashSet<Integer>();

		Graph(IConn conn) throws SQLException {
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				final Map<Integer, String> unordered = new HashMap<Integer, String>();
				for (SubNode sub : SubNode.listAll(conn)) {
					ps = conn.prepareStatement("select u.nid, t.name from ai_unindex_node u join " + sub.getSubTableName()
							+ " t on t.node_id = u.sub_id_in_table where u.sub_node_table_index = ?");
					ps.setInt(1, sub.getSubId());
					rs = ps.executeQuery();
					while (rs.next()) {
						unordered.put(rs.getInt(1), rs.getString(2));
						types.put(rs.getInt(1), sub.getType());
					}
					BaseIndex.closeConnection(rs, ps, null);
					rs = null;
				}
				final List<Integer> uids = new ArrayList<Integer>(unordered.keySet());
				uids.sort(null);
				for (int uid : uids) {
					names.put(uid, unordered.get(uid));
				}

				ps = conn.prepareStatement("select gid, uid from ai_bitmap_group order by gid, seq");
				rs = ps.executeQuery();
				while (rs.next()) {
					groups.computeIfAbsent(rs.getInt(1), k -> new ArrayList<Integer>()).add(rs.getInt(2));
				}
			} finally {
				BaseIndex.closeConnection(rs, ps, null);
			}
		}

		/** The members of a hybrid or set; null for a node or a hybrid/set with none. */
		private List<Integer> members(int uid) {
			final String type = types.get(uid);
			final List<Integer> members = groups.get(uid);
			return ("hybrid".equals(type) || "set".equals(type)) && null != members && !members.isEmpty() ? members : null;
		}

		String briefEncoding(int uid) {
			final List<Integer> members = members(uid);
			return null == members ? Integer.toString(uid) : StringUtils.join(members, ",");
		}

		/** "" for a uid that is no vertex, a vertex with neither name nor members, and a member cycle. */
		String plainText(int uid) {
			final String known = texts.get(uid);
			if (null != known) {
				return known;
			}
			final String name = names.get(uid);
			if (null != name && !name.trim().isEmpty()) {
				texts.put(uid, name);
				return name;
			}
			final List<Integer> members = members(uid);
			if (null == members || !visiting.add(uid)) {
				return "";
			}
			final StringBuilder text = new StringBuilder();
			for (int member : members) {
				text.append(plainText(member));
			}
			visiting.remove(uid);
			texts.put(uid, text.toString());
			return text.toString();
		}
	}
}
