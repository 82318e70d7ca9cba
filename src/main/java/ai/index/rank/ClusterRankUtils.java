package ai.index.rank;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ranks of nodes drawn from the graph around them.
 */
public class ClusterRankUtils {

	/** A table name taken from the registry is used only if it has this form. */
	private static final String TABLE_NAME_PATTERN = "[A-Za-z0-9_]+";

	/**
	 * Weights the uids by a maximum spanning tree of the sub-matrix among them. The sub-matrix holds
	 * the edges of every registered aspect whose two ends are uids of the set whose node tables
	 * belong to the category (by name); an edge weighs parent_weight + child_weight, and its
	 * direction is not looked at. Each uid gets the summed weights of its edges in the maximum
	 * spanning tree (a forest where the sub-matrix is not connected), and the weights are scaled to
	 * sum to 1. Every uid of the set is in the result; a uid with no tree edge gets 0 (so all get 0
	 * when there is no edge). An empty map is returned on a database error.
	 */
	public static Map<Integer, Double> subMatrixWeightedByTree(Set<Integer> uids, String category) {
		Map<Integer, Double> result = new HashMap<Integer, Double>();
		for (Integer uid : uids) {
			result.put(uid, 0.0);
		}
		if (uids.isEmpty()) {
			return result;
		}

		List<Edge> edges;
		try {
			edges = getSubMatrix(getUidsInCategory(uids, category));
		} catch (SQLException e) {
			e.printStackTrace();
			return new HashMap<Integer, Double>();
		}

		// Kruskal: heaviest edges first (ties by the smaller, then the larger end, so the tree
		// does not depend on the order the tables were read in); an edge joining two parts
		// already connected is left out.
		Collections.sort(edges, new Comparator<Edge>() {
			public int compare(Edge a, Edge b) {
				int c = Double.compare(b.weight, a.weight);
				if (c == 0) {
					c = Integer.compare(Math.min(a.parent, a.child), Math.min(b.parent, b.child));
				}
				if (c == 0) {
					c = Integer.compare(Math.max(a.parent, a.child), Math.max(b.parent, b.child));
				}
				return c;
			}
		});
		Map<Integer, Integer> parents = new HashMap<Integer, Integer>();
		double total = 0;
		for (Edge edge : edges) {
			int a = find(parents, edge.parent);
			int b = find(parents, edge.child);
			if (a == b) {
				continue;
			}
			parents.put(a, b);
			result.put(edge.parent, result.get(edge.parent) + edge.weight);
			result.put(edge.child, result.get(edge.child) + edge.weight);
			total += 2 * edge.weight;
		}

		if (total != 0) {
			for (Map.Entry<Integer, Double> e : result.entrySet()) {
				e.setValue(e.getValue() / total);
			}
		}
		return result;
	}

	/** The root of uid's part in the union-find forest parents (a uid not in it is its own root). */
	private static int find(Map<Integer, Integer> parents, int uid) {
		int root = uid;
		while (parents.containsKey(root)) {
			root = parents.get(root);
		}
		// path compression
		while (parents.containsKey(uid)) {
			int next = parents.get(uid);
			if (next != root) {
				parents.put(uid, root);
			}
			uid = next;
		}
		return root;
	}

	/** The uids of the set whose node table is linked to the category named category. */
	private static Set<Integer> getUidsInCategory(Set<Integer> uids, String category) throws SQLException {
		Set<Integer> result = new HashSet<Integer>();
		List<Integer> params = new ArrayList<Integer>(uids);
		String sql = "select u.nid from ai_unindex_node u"
				+ " join ai_subindex_node_category nc on nc.sub_id = u.sub_node_table_index"
				+ " join ai_subindex_category c on c.cid = nc.cid"
				+ " where c.name = ? and u.nid in (" + placeholders(params.size()) + ")";
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, category);
			for (int i = 0; i < params.size(); i++) {
				ps.setInt(i + 2, params.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getInt("nid"));
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/** The edges of all registered aspect tables with both ends in uids. */
	private static List<Edge> getSubMatrix(Set<Integer> uids) throws SQLException {
		List<Edge> result = new ArrayList<Edge>();
		if (uids.isEmpty()) {
			return result;
		}
		List<Integer> params = new ArrayList<Integer>(uids);
		IConn conn = new Conn();
		Statement st = null;
		ResultSet rs = null;
		try {
			List<String> tables = new ArrayList<String>();
			st = conn.createStatement();
			rs = st.executeQuery("select table_name from ai_subindex_aspect");
			while (rs.next()) {
				String table = rs.getString("table_name");
				if (table != null && table.matches(TABLE_NAME_PATTERN)) {
					tables.add(table);
				}
			}
			BaseIndex.closeConnection(rs, st, null);
			rs = null;
			st = null;

			String in = placeholders(params.size());
			for (String table : tables) {
				String sql = "select parent_uid, child_uid, parent_weight, child_weight from " + table
						+ " where parent_uid in (" + in + ") and child_uid in (" + in + ")";
				PreparedStatement ps = null;
				ResultSet edges = null;
				try {
					ps = conn.prepareStatement(sql);
					for (int i = 0; i < params.size(); i++) {
						ps.setInt(i + 1, params.get(i));
						ps.setInt(params.size() + i + 1, params.get(i));
					}
					edges = ps.executeQuery();
					while (edges.next()) {
						result.add(new Edge(edges.getInt("parent_uid"), edges.getInt("child_uid"),
								edges.getInt("parent_weight") + edges.getInt("child_weight")));
					}
				} finally {
					BaseIndex.closeConnection(edges, ps, null);
				}
			}
		} finally {
			BaseIndex.closeConnection(rs, st, conn);
		}
		return result;
	}

	/** An edge of the sub-matrix: its ends and parent_weight + child_weight. */
	private static final class Edge {
		final int parent;
		final int child;
		final double weight;

		Edge(int parent, int child, double weight) {
			this.parent = parent;
			this.child = child;
			this.weight = weight;
		}
	}

	/** "?,?,?" for n = 3. */
	private static String placeholders(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}
}
