package ai.simulate.search;

import ai.edge.impl.EdgeData;

import edu.uci.ics.jung.graph.Tree;

/**
 * A tree found by a TreeSearch, with its weight (the higher the better).
 */
public class TreeSearchResult {
	private final Tree<Integer, EdgeData> tree;
	private final double weight;

	public TreeSearchResult(Tree<Integer, EdgeData> tree, double weight) {
		this.tree = tree;
		this.weight = weight;
	}

	public Tree<Integer, EdgeData> getTree() {
		return tree;
	}

	public double getWeight() {
		return weight;
	}
}
