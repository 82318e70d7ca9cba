/*
 * Checks MaxSpanningTreeFinder against an exhaustive search. graph builds a JUNG directed graph
 * whose edges carry a "freq" weight, bestBranching tries each choice of parent per vertex and
 * rejects choices that close a cycle, and weight sums the freq of all tree edges. The random test
 * builds 40 small graphs from a fixed seed, so any failure reproduces, and compares the finder's
 * total weight with the exhaustive optimum before checking the shape of the trees. The second test
 * fixes one graph and checks the trees allBranchingTree grows from the given roots.
 */
package ai.simulate.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;

import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Maximum branchings against an exhaustive search on small random graphs with cycles.
 */
class MaxSpanningTreeFinderTest {

	final MaxSpanningTreeFinder finder = new MaxSpanningTreeFinder();

	static DirectedGraph<Integer, EdgeData> graph(int[][] edges) {
		DirectedGraph<Integer, EdgeData> graph = new DirectedSparseGraph<>();
		for (int[] e : edges) {
			// Each triple is source, target and weight; the weight goes under "freq" as a Double,
			// the key and type that weight and bestBranching read back.
			EdgeData data = new EdgeData(-1, e[0], e[1], EdgeDirection.PARENT_TO_CHILD);
			data.set("freq", (double) e[2]);
			graph.addEdge(data, e[0], e[1]);
		}
		return graph;
	}

	/** The heaviest choice of at most one incoming edge per vertex that leaves no cycle. */
	static double bestBranching(DirectedGraph<Integer, EdgeData> graph, List<Integer> vertices, int at, int[] parent) {
		// Base case, with a parent index or -1 set for every vertex: a walk up the parents that is
		// not cyclic visits at most n vertices, so a walk that reaches n + 1 steps must repeat a
		// vertex. Such a choice scores negative infinity, which Math.max never prefers over the
		// no-parent branch.
		if (at == vertices.size()) {
			for (int v = 0; v < parent.length; v++) {
				int steps = 0;
				for (int u = v; u != -1 && steps <= parent.length; u = parent[u]) {
					steps++;
				}
				if (steps > parent.length) {
					return Double.NEGATIVE_INFINITY;
				}
			}
			return 0;
		}
		// The vertex first takes no parent, then each in-edge's source in turn. parent holds
		// positions in vertices, not vertex ids, so the cycle walk can index the array directly.
		// With d in-edges per vertex this explores (d+1)^n choices, which stays small only for n
		// up to 6 as used here.
		parent[at] = -1;
		double best = bestBranching(graph, vertices, at + 1, parent);
		for (EdgeData e : graph.getInEdges(vertices.get(at))) {
			parent[at] = vertices.indexOf(graph.getSource(e));
			best = Math.max(best, e.get("freq", Double.class) + bestBranching(graph, vertices, at + 1, parent));
		}
		parent[at] = -1;
		return best;
	}

	static double weight(Collection<Tree<Integer, EdgeData>> trees) {
		double sum = 0;
		for (Tree<Integer, EdgeData> t : trees) {
			for (EdgeData e : t.getEdges()) {
				sum += e.get("freq", Double.class);
			}
		}
		return sum;
	}

	@Test
	void maxBranchingIsTheHeaviestForestOfTheGraphsOwnEdges() {
		Random random = new Random(11);
		// n is 2 to 6. The 2n draws of ordered pairs skip self-loops and repeated pairs, so edges
		// may still run both ways and form cycles, with weights 0 to 5.
		for (int round = 0; round < 40; round++) {
			int n = 2 + random.nextInt(5);
			List<int[]> edges = new ArrayList<>();
			Set<String> pairs = new HashSet<>();
			for (int k = 0; k < 2 * n; k++) {
				int a = 1 + random.nextInt(n), b = 1 + random.nextInt(n);
				if (a != b && pairs.add(a + ">" + b)) {
					edges.add(new int[] { a, b, random.nextInt(6) });
				}
			}
			DirectedGraph<Integer, EdgeData> g = graph(edges.toArray(new int[0][]));
			// Vertices no edge touched are added too, so the finder must still place them in a
			// tree.
			for (int v = 1; v <= n; v++) {
				g.addVertex(v);
			}
			Collection<Tree<Integer, EdgeData>> trees = finder.maxBranchingTree(g);
			List<Integer> vertices = new ArrayList<>(g.getVertices());
			// new int[n] fits because ids 1 to n are all added, so vertices has exactly n entries.
			assertEquals(bestBranching(g, vertices, 0, new int[n]), weight(trees), 1e-9);
			// every vertex in exactly one tree, roots ascending, tree edges are edges of the graph
			List<Integer> seen = new ArrayList<>();
			List<Integer> roots = new ArrayList<>();
			for (Tree<Integer, EdgeData> t : trees) {
				seen.addAll(t.getVertices());
				roots.add(t.getRoot());
				for (EdgeData e : t.getEdges()) {
					assertTrue(g.containsEdge(e));
					assertEquals(g.getSource(e), t.getParent(g.getDest(e)));
				}
			}
			// Equal sets show that every vertex is covered, and equal sizes show that no vertex
			// sits in two trees.
			assertEquals(new HashSet<>(vertices), new HashSet<>(seen));
			assertEquals(vertices.size(), seen.size());
			List<Integer> sorted = new ArrayList<>(roots);
			// sort(null) uses the natural Integer order, so the roots must already come out
			// ascending.
			sorted.sort(null);
			assertEquals(sorted, roots);
		}
	}

	@Test
	void allBranchingTreeSpansWhatEachRootReaches() {
		// 1->2 (1), 2->3 (5), 3->2 (9), 1->3 (2), 4->1 (1): from 1 the best takes 1->3, 3->2
		DirectedGraph<Integer, EdgeData> g = graph(new int[][] { { 1, 2, 1 }, { 2, 3, 5 }, { 3, 2, 9 }, { 1, 3, 2 }, { 4, 1, 1 } });
		// Root 7 is not in the graph and gives no tree, so only two trees come back, for roots 1
		// and 4.
		List<Tree<Integer, EdgeData>> trees = new ArrayList<>(finder.allBranchingTree(g, new LinkedHashSet<>(Arrays.asList(1, 4, 7))));
		assertEquals(2, trees.size());
		assertEquals(1, (int) trees.get(0).getRoot());
		assertEquals(Set.of(1, 2, 3), new HashSet<>(trees.get(0).getVertices()));
		assertEquals(3, (int) trees.get(0).getParent(2));
		assertEquals(1, (int) trees.get(0).getParent(3));
		assertEquals(4, (int) trees.get(1).getRoot());
		// The tree from 4 holds all four vertices, and its weight 12 is 4->1 (1) plus 1->3 (2)
		// plus 3->2 (9).
		assertEquals(4, trees.get(1).getVertexCount());
		assertEquals(12.0, weight(trees.subList(1, 2)), 1e-9);
	}
}
