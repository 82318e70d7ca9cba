package ai.index.cluster;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The mergers of nodes into regions.
 */
public class NodeRegionMergers {

	/**
	 * The merger into connected regions: two nodes of the set are in one region when a path of
	 * edges (of any registered aspect, either direction) between nodes of the set joins them. A
	 * region's neighbours are the uids outside the set that an edge joins to one of its nodes. The
	 * regions come largest first (ties: the one with the smaller least uid first).
	 */
	public static NodeRegionMerger getMerger() {
		return new ConnectedRegionMerger();
	}

	private static class ConnectedRegionMerger implements NodeRegionMerger {

		public Collection<NodeRegion> merge(Collection<Integer> uids) {
			final Set<Integer> set = new HashSet<Integer>(uids);
			final List<RegionEdges.Edge> edges;
			try {
				edges = RegionEdges.findEdges(set);
			} catch (SQLException e) {
				e.printStackTrace();
				return new ArrayList<NodeRegion>();
			}

			// union-find over the edges inside the set
			final Map<Integer, Integer> parents = new HashMap<Integer, Integer>();
			for (RegionEdges.Edge edge : edges) {
				if (set.contains(edge.getParent()) && set.contains(edge.getChild())) {
					final int a = find(parents, edge.getParent());
					final int b = find(parents, edge.getChild());
					if (a != b) {
						parents.put(Math.max(a, b), Math.min(a, b));
					}
				}
			}
			final Map<Integer, Set<Integer>> members = new HashMap<Integer, Set<Integer>>();
			final Map<Integer, Set<Integer>> neighbors = new HashMap<Integer, Set<Integer>>();
			for (Integer uid : set) {
				final int root = find(parents, uid);
				if (!members.containsKey(root)) {
					members.put(root, new HashSet<Integer>());
					neighbors.put(root, new HashSet<Integer>());
				}
				members.get(root).add(uid);
			}
			for (RegionEdges.Edge edge : edges) {
				final boolean parentIn = set.contains(edge.getParent());
				if (parentIn != set.contains(edge.getChild())) {
					final int inside = parentIn ? edge.getParent() : edge.getChild();
					neighbors.get(find(parents, inside)).add(parentIn ? edge.getChild() : edge.getParent());
				}
			}

			final List<NodeRegion> result = new ArrayList<NodeRegion>();
			for (Map.Entry<Integer, Set<Integer>> e : members.entrySet()) {
				result.add(new NodeRegion(e.getValue(), neighbors.get(e.getKey())));
			}
			Collections.sort(result, new Comparator<NodeRegion>() {
				public int compare(NodeRegion a, NodeRegion b) {
					final int c = Integer.compare(b.getNodes().size(), a.getNodes().size());
					return c != 0 ? c : a.getNodes().iterator().next().compareTo(b.getNodes().iterator().next());
				}
			});
			return result;
		}

		/** The root of uid's part in the union-find forest parents (a uid not in it is its own root). */
		private static int find(Map<Integer, Integer> parents, int uid) {
			int root = uid;
			while (parents.containsKey(root)) {
				root = parents.get(root);
			}
			while (parents.containsKey(uid)) {
				final int next = parents.get(uid);
				if (next != root) {
					parents.put(uid, root);
				}
				uid = next;
			}
			return root;
		}
	}
}
