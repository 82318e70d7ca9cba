package ai.simulate.graph;

import ai.edge.impl.EdgeData;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Maximum branchings of a directed graph (Chu-Liu/Edmonds), an edge weighing its "freq" (0 when it
 * has none). Each vertex keeps at most one incoming edge, no cycle is left, and the sum of the
 * weights kept is the largest. A tree edge is the graph's own EdgeData.
 */
public class MaxSpanningTreeFinder {

	/**
	 * A maximum branching of the whole graph, one tree per root (a vertex that keeps no incoming
	 * edge), in ascending order of the roots.
	 */
	public Collection<Tree<Integer, EdgeData>> maxBranchingTree(DirectedGraph<Integer, EdgeData> graph) {
		final List<Integer> vertices = new ArrayList<Integer>(new TreeSet<Integer>(graph.getVertices()));
		final Map<Integer, EdgeData> kept = branching(graph, vertices, null);
		final List<Tree<Integer, EdgeData>> trees = new ArrayList<Tree<Integer, EdgeData>>();
		for (Integer v : vertices) {
			if (!kept.containsKey(v)) {
				trees.add(toTree(graph, v, kept));
			}
		}
		return trees;
	}

	/**
	 * For each root, in the order given, the maximum spanning tree from it over the vertices it
	 * reaches (a root not in the graph gives none).
	 */
	public Collection<Tree<Integer, EdgeData>> allBranchingTree(DirectedGraph<Integer, EdgeData> graph, Set<Integer> roots) {
		final List<Tree<Integer, EdgeData>> trees = new ArrayList<Tree<Integer, EdgeData>>();
		for (Integer root : roots) {
			if (!graph.containsVertex(root)) {
				continue;
			}
			final List<Integer> reached = new ArrayList<Integer>();
			final Deque<Integer> queue = new ArrayDeque<Integer>();
			reached.add(root);
			queue.add(root);
			while (!queue.isEmpty()) {
				for (Integer next : graph.getSuccessors(queue.poll())) {
					if (!reached.contains(next)) {
						reached.add(next);
						queue.add(next);
					}
				}
			}
			trees.add(toTree(graph, root, branching(graph, reached, root)));
		}
		return trees;
	}

	/**
	 * The edge kept into each vertex of the branching over the vertices (those from the root alone
	 * when a root is given, else those from an added root joined to every vertex by weight 0).
	 */
	private static Map<Integer, EdgeData> branching(DirectedGraph<Integer, EdgeData> graph, List<Integer> vertices, Integer root) {
		final Map<Integer, Integer> index = new HashMap<Integer, Integer>();
		for (Integer v : vertices) {
			index.put(v, index.size());
		}
		final int top = root == null ? vertices.size() : index.get(root);
		final List<EdgeData> edges = new ArrayList<EdgeData>();
		final List<Arc> arcs = new ArrayList<Arc>();
		for (EdgeData e : graph.getEdges()) {
			final Integer from = index.get(graph.getSource(e));
			final Integer to = index.get(graph.getDest(e));
			if (from != null && to != null) {
				final Double freq = e.get("freq", Double.class);
				arcs.add(new Arc(from, to, freq == null ? 0 : freq, arcs.size()));
				edges.add(e);
			}
		}
		if (root == null) {
			for (int v = 0; v < vertices.size(); v++) {
				arcs.add(new Arc(top, v, 0, arcs.size()));
			}
		}
		final int[] in = arborescence(root == null ? vertices.size() + 1 : vertices.size(), top, arcs);
		final Map<Integer, EdgeData> kept = new HashMap<Integer, EdgeData>();
		for (int v = 0; v < vertices.size(); v++) {
			if (in[v] >= 0 && in[v] < edges.size()) {
				kept.put(vertices.get(v), edges.get(in[v]));
			}
		}
		return kept;
	}

	/**
	 * The maximum arborescence from root over vertices 0..n-1, each reachable from it: the index
	 * (in arcs) of the arc into each vertex, -1 for the root.
	 */
	private static int[] arborescence(int n, int root, List<Arc> arcs) {
		final int[] in = new int[n];
		Arrays.fill(in, -1);
		for (int i = 0; i < arcs.size(); i++) {
			final Arc a = arcs.get(i);
			if (a.to != root && a.from != a.to && (in[a.to] == -1 || a.weight > arcs.get(in[a.to]).weight)) {
				in[a.to] = i;
			}
		}
		// the cycles of the best incoming arcs, each contracted into one vertex
		final int[] comp = new int[n];
		final int[] mark = new int[n];
		Arrays.fill(comp, -1);
		Arrays.fill(mark, -1);
		int count = 0;
		for (int v = 0; v < n; v++) {
			int u = v;
			while (u != root && mark[u] == -1 && comp[u] == -1) {
				mark[u] = v;
				u = arcs.get(in[u]).from;
			}
			if (u != root && mark[u] == v && comp[u] == -1) {
				int x = u;
				do {
					comp[x] = count;
					x = arcs.get(in[x]).from;
				} while (x != u);
				count++;
			}
		}
		if (count == 0) {
			return in;
		}
		final boolean[] cyclic = new boolean[n];
		for (int v = 0; v < n; v++) {
			cyclic[v] = comp[v] != -1;
			if (!cyclic[v]) {
				comp[v] = count++;
			}
		}
		final List<Arc> contracted = new ArrayList<Arc>();
		for (int i = 0; i < arcs.size(); i++) {
			final Arc a = arcs.get(i);
			if (comp[a.from] != comp[a.to]) {
				final double w = a.weight - (cyclic[a.to] ? arcs.get(in[a.to]).weight : 0);
				contracted.add(new Arc(comp[a.from], comp[a.to], w, i));
			}
		}
		final int[] sub = arborescence(count, comp[root], contracted);
		final int[] result = new int[n];
		for (int v = 0; v < n; v++) {
			result[v] = cyclic[v] ? in[v] : -1;
		}
		for (int c : sub) {
			if (c != -1) {
				final int i = contracted.get(c).id;
				result[arcs.get(i).to] = i;
			}
		}
		return result;
	}

	private static Tree<Integer, EdgeData> toTree(DirectedGraph<Integer, EdgeData> graph, Integer root, Map<Integer, EdgeData> kept) {
		final Map<Integer, List<Integer>> children = new HashMap<Integer, List<Integer>>();
		for (Map.Entry<Integer, EdgeData> e : kept.entrySet()) {
			children.computeIfAbsent(graph.getSource(e.getValue()), k -> new ArrayList<Integer>()).add(e.getKey());
		}
		final DelegateTree<Integer, EdgeData> tree = new DelegateTree<Integer, EdgeData>();
		tree.addVertex(root);
		final Deque<Integer> queue = new ArrayDeque<Integer>();
		queue.add(root);
		while (!queue.isEmpty()) {
			final Integer parent = queue.poll();
			for (Integer child : children.getOrDefault(parent, new ArrayList<Integer>())) {
				tree.addChild(kept.get(child), parent, child);
				queue.add(child);
			}
		}
		return tree;
	}

	/** An arc between vertex indices; id: its index in the arcs it was contracted from. */
	private static final class Arc {
		final int from;
		final int to;
		final double weight;
		final int id;

		Arc(int from, int to, double weight, int id) {
			this.from = from;
			this.to = to;
			this.weight = weight;
			this.id = id;
		}
	}
}
