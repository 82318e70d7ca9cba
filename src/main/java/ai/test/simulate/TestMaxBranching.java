/*
 * Exercises MaxSpanningTreeFinder and BinaryLiftingLCAFinder on hand-built directed graphs whose
 * edges carry a "freq" weight. testTree and testLCA use a 1000-vertex chain, and testLCA adds
 * reverse edges to it. testLCALoop generates random small graphs until an LCA fold returns null.
 * testIsolated wraps an edgeless two-vertex graph in a DelegateTree. main runs only testIsolated.
 */
package ai.test.simulate;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.simulate.graph.MaxSpanningTreeFinder;
import ai.utils.struct.BinaryLiftingLCAFinder;
import ai.utils.struct.LCA;

import edu.uci.ics.jung.algorithms.cluster.WeakComponentClusterer;
import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class TestMaxBranching {
	public static void main(String[] argv){
		testIsolated(argv);
	}

	/**
	 * Builds the chain 1 -> 2 -> ... -> 1000, collects vertices with no predecessor as roots, and
	 * prints every tree allBranchingTree returns for those roots, with each edge and its weight.
	 */
	public static void testTree(String[] argv){
		DirectedGraph<Integer, EdgeData> graph = new DirectedSparseGraph<>();

		// i runs 1..999, giving 999 edges; JUNG's addEdge adds endpoints that are not yet present,
		// so the graph ends with 1000 vertices and edge i -> i+1 weighs i.
		for (int i = 1; i < 1000; i++) {
			EdgeData path = new EdgeData(-1, i, i + 1, EdgeDirection.PARENT_TO_CHILD);
			path.set("freq", (double)i);
			graph.addEdge(path, i, i+1);
		}
		
		Set<Integer> roots = new HashSet<>();
		for (Integer i: graph.getVertices()) {
			// In this chain only vertex 1 has no incoming edge, so the debug line prints 1.
			if (graph.getPredecessorCount(i) == 0) {
				roots.add(i);
			}
		}
		System.out.println("[DEBUG-1] # of nodes without parents : " + roots.size());
		
		MaxSpanningTreeFinder finder = new MaxSpanningTreeFinder();
		Collection<Tree<Integer, EdgeData>> results = finder.allBranchingTree(graph, roots);
		for (Tree<Integer, EdgeData> result: results) {
			System.out.println("Root: " + result.getRoot());
			System.out.println("Links with size :" + result.getEdges().size());
			for (EdgeData l: result.getEdges()) {
				System.out.println(String.format("\t%d -> %d: %f", l.getParentId(), l.getChildId(), l.get("freq", Double.class)));
			}
		}
	}

	/**
	 * Adds a forward chain 1 -> ... -> 1000 and a backward chain 1000 -> ... -> 0, then queries
	 * the LCA of every pair 1..1000 on each returned branching tree and prints the pairs that get
	 * null.
	 */
	public static void testLCA(String[] argv){
		DirectedGraph<Integer, EdgeData> graph = new DirectedSparseGraph<>();

		for (int i = 1; i < 1000; i++) {
			EdgeData path = new EdgeData(-1, i, i + 1, EdgeDirection.PARENT_TO_CHILD);
			path.set("freq", (double) i);
			graph.addEdge(path, i, i+1);
		}
		
		// i runs 1000 down to 1, and the last edge 1 -> 0 adds vertex 0. Forward edge i -> i+1
		// weighs i and backward edge i+1 -> i weighs i+1, so each backward edge is heavier by one.
		for (int i = 1000; i > 0; i--) {
			EdgeData path = new EdgeData(-1, i, i - 1, EdgeDirection.PARENT_TO_CHILD);
			path.set("freq", (double) i);
			graph.addEdge(path, i, i-1);
		}
		
		MaxSpanningTreeFinder finder = new MaxSpanningTreeFinder();
		Collection<Tree<Integer, EdgeData>> results = finder.maxBranchingTree(graph);
		for (Tree<Integer, EdgeData> result: results) {
			System.out.println("Root: " + result.getRoot());
			System.out.println("Links:");
			for (EdgeData l: result.getEdges()) {
				System.out.println(String.format("\t%d -> %d: %f", l.getParentId(), l.getChildId(), l.get("freq", Double.class)));
			}
			// Each tree gets its own finder rooted at its root; the double loop below makes one
			// million queries per tree, and vertex 0 is never queried.
			LCA<Integer, EdgeData> lca = new BinaryLiftingLCAFinder<Integer, EdgeData>(result, result.getRoot());
			for (int i = 1; i <= 1000; i++) {
				for (int j = 1; j <= 1000; j++) {
					Integer lcaResult = lca.getLCA(i, j);
					if (lcaResult == null){
						System.out.println(String.format("LCA of %d and %d -> null", i, j));
					}
				}
			}
		}
	}
	
	/**
	 * Loops until a failure appears. Each round builds the chain 1 -> ... -> 6 (K = 6), adds
	 * random extra edges, finds max branching trees, and folds LCA over each tree's vertices. On
	 * the first null result it prints all edges, recomputes the trees and replays the failing
	 * query, then returns. Without a failure the loop does not end.
	 */
	public static void testLCALoop(String[] argv){
		
		boolean term = false;
		Random rand = new Random();
		int K = 6;
		while (!term) {
			// Construct a test graph
			DirectedGraph<Integer, EdgeData> testGraph = new DirectedSparseGraph<>();
			for (int i = 1; i < K; i++) {
				EdgeData path = new EdgeData(-1, i, i + 1, EdgeDirection.PARENT_TO_CHILD);
				path.set("freq", (double) i);
				testGraph.addEdge(path, i, i+1);
			}
			for (int i = 1; i < 7; i++) {
				// nextInt(K) yields 0..5. Equal picks are skipped without a retry, while a pick of
				// 0 with a different partner is retried through i--, so each round adds at most
				// six extra edges, all between vertices 1 and 5.
				int parent = rand.nextInt(K), child = rand.nextInt(K);
				if (parent == child){
					continue;
				}
				if (parent > 0 && child > 0) {
					EdgeData path = new EdgeData(-1, parent, child, EdgeDirection.PARENT_TO_CHILD);
					// Extra edge weights are random integers 0..5, so they can tie with or
					// outweigh chain edges.
					path.set("freq", (double)rand.nextInt(K));
					testGraph.addEdge(path, parent, child);
				} else {
					i--;
				}
			}
			
			MaxSpanningTreeFinder finder = new MaxSpanningTreeFinder();
			Collection<Tree<Integer, EdgeData>> trees = finder.maxBranchingTree(testGraph);
			WeakComponentClusterer<Integer, EdgeData> cluster = new WeakComponentClusterer<>();
			
			if (cluster.transform(testGraph).size() > 1) {
				continue;
			}

			for (Tree<Integer, EdgeData> tree: trees){
				List<Integer> nodes = new ArrayList<>(tree.getVertices());
				LCA<Integer, EdgeData> lca = new BinaryLiftingLCAFinder<>(tree, tree.getRoot());
				Integer ancestor = nodes.get(0);
				// prev holds the ancestor from before the failing step, so the replay below
				// repeats exactly the query LCA(prev, nodes[i]) that returned null.
				Integer prev = nodes.get(0);
				
				for (int i = 1; i < nodes.size(); i++) {
					prev = ancestor;
					ancestor = lca.getLCA(ancestor, nodes.get(i));
					if (ancestor == null) {
						// prettyprint
						for (EdgeData e: testGraph.getEdges()) {
							e.set("freq", e.get("freq", Double.class));
							System.out.println(String.format("%d -> %d: %f", e.getParentId(), e.getChildId(), e.get("freq", Double.class)));
						}
						// The branching is rebuilt from the same graph and the failing query runs
						// again on each new tree; the query results are discarded.
						Collection<Tree<Integer, EdgeData>> newTrees = finder.maxBranchingTree(testGraph);
						for (Tree<Integer, EdgeData> newTree: newTrees){
							LCA<Integer, EdgeData> newLca = new BinaryLiftingLCAFinder<>(newTree, newTree.getRoot());
							newLca.getLCA(prev, nodes.get(i));
						}
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Returns a fixed graph with the seven edges 5->6, 4->3, 1->2, 3->4, 2->3, 4->5 and 5->2. They
	 * form the cycles 3 -> 4 -> 3 and 2 -> 3 -> 4 -> 5 -> 2, and vertex 1 is the only vertex
	 * without an incoming edge.
	 */
	private static DirectedGraph<Integer, EdgeData> buildGraph(){
		
		DirectedGraph<Integer, EdgeData> graph = new DirectedSparseGraph<>();
		
		EdgeData e = new EdgeData(-1, 5,6,EdgeDirection.PARENT_TO_CHILD);e.set("freq",  5d);
		graph.addEdge(e, e.getParentId(), e.getChildId());
		e = new EdgeData(-1, 4,3,EdgeDirection.PARENT_TO_CHILD);e.set("freq", 2d);
		graph.addEdge(e, e.getParentId(), e.getChildId());
		e = new EdgeData(-1, 1,2,EdgeDirection.PARENT_TO_CHILD);e.set("freq", 1d);
		graph.addEdge(e, e.getParentId(), e.getChildId());
		e = new EdgeData(-1, 3,4,EdgeDirection.PARENT_TO_CHILD);e.set("freq", 3d);
		graph.addEdge(e, e.getParentId(), e.getChildId());
		e = new EdgeData(-1, 2,3,EdgeDirection.PARENT_TO_CHILD);e.set("freq", 2d);
		graph.addEdge(e, e.getParentId(), e.getChildId());
		e = new EdgeData(-1, 4,5,EdgeDirection.PARENT_TO_CHILD);e.set("freq", 4d);
		graph.addEdge(e, e.getParentId(), e.getChildId());
		e = new EdgeData(-1, 5, 2, EdgeDirection.PARENT_TO_CHILD); e.set("freq", 3d);
		graph.addEdge(e, e.getParentId(), e.getChildId());
		
		return graph;
	}
	
	/**
	 * Two vertices are added with no edge between them, and the graph is wrapped in a DelegateTree
	 * whose vertices and edges are printed.
	 */
	public static void testIsolated(String[] argv){
		DirectedGraph<Integer, EdgeData> graph = new DirectedSparseGraph<>();
				
		graph.addVertex(1);
		graph.addVertex(2);
		
		Tree<Integer, EdgeData> tree = new DelegateTree<Integer, EdgeData>(graph);
		System.out.println(tree.getVertices());
		System.out.println(tree.getEdges());
		
	}
}
