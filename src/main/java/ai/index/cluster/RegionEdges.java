package ai.index.cluster;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the edges of the graph around a set of nodes, from every registered aspect table
 * (ai_subindex_aspect -> ai_aspect_&lt;alias&gt;).
 */
public class RegionEdges {

	/** A table name taken from the registry is used only if it has this form. */
	private static final String TABLE_NAME_PATTERN = "[A-Za-z0-9_]+";

	/** Uids per query. */
	private static final int CHUNK = 500;

	/**
	 * Every edge of the registered aspects with at least one end in uids, each once.
	 */
	public static List<Edge> findEdges(Set<Integer> uids) throws SQLException {
		final List<Edge> result = new ArrayList<Edge>();
		if (uids.isEmpty()) {
			return result;
		}
		final List<Integer> params = new ArrayList<Integer>(uids);
		IConn conn = new Conn();
		Statement st = null;
		ResultSet rs = null;
		try {
			final Map<Integer, String> tables = new LinkedHashMap<Integer, String>();
			st = conn.createStatement();
			rs = st.executeQuery("select sub_id, table_name from ai_subindex_aspect order by sub_id");
			while (rs.next()) {
				final String table = rs.getString("table_name");
				if (table != null && table.matches(TABLE_NAME_PATTERN)) {
					tables.put(rs.getInt("sub_id"), table);
				}
			}
			BaseIndex.closeConnection(rs, st, null);
			rs = null;
			st = null;

			for (Map.Entry<Integer, String> table : tables.entrySet()) {
				// an edge with its ends in two chunks is read twice
				final Set<Integer> seen = new HashSet<Integer>();
				for (int from = 0; from < params.size(); from += CHUNK) {
					final List<Integer> chunk = params.subList(from, Math.min(params.size(), from + CHUNK));
					final String in = placeholders(chunk.size());
					final String sql = "select a.id, a.parent_uid, a.child_uid, a.parent_weight, a.child_weight, u.eid from "
							+ table.getValue() + " a left join ai_unindex_edge u on u.sub_aspect_table_index = ?"
							+ " and u.sub_id_in_table = a.id where a.parent_uid in (" + in + ") or a.child_uid in (" + in + ")";
					PreparedStatement ps = null;
					ResultSet edges = null;
					try {
						ps = conn.prepareStatement(sql);
						ps.setInt(1, table.getKey());
						for (int i = 0; i < chunk.size(); i++) {
							ps.setInt(i + 2, chunk.get(i));
							ps.setInt(chunk.size() + i + 2, chunk.get(i));
						}
						edges = ps.executeQuery();
						while (edges.next()) {
							if (seen.add(edges.getInt("id"))) {
								final int eid = edges.getInt("eid");
								result.add(new Edge(edges.wasNull() ? -1 : eid, edges.getInt("parent_uid"),
										edges.getInt("child_uid"), edges.getInt("parent_weight") + edges.getInt("child_weight")));
							}
						}
					} finally {
						BaseIndex.closeConnection(edges, ps, null);
					}
				}
			}
		} finally {
			BaseIndex.closeConnection(rs, st, conn);
		}
		return result;
	}

	/** "?,?,?" for n = 3. */
	private static String placeholders(int n) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	/**
	 * An edge: its uid (-1 when it has none in ai_unindex_edge), its ends and its weight,
	 * parent_weight + child_weight.
	 */
	public static final class Edge {
		private final int eid;
		private final int parent;
		private final int child;
		private final double weight;

		Edge(int eid, int parent, int child, double weight) {
			this.eid = eid;
			this.parent = parent;
			this.child = child;
			this.weight = weight;
		}

		public int getEid() {
			return eid;
		}

		public int getParent() {
			return parent;
		}

		public int getChild() {
			return child;
		}

		public double getWeight() {
			return weight;
		}
	}
}
