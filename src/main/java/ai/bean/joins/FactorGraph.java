package ai.bean.joins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The factor graph of a node: the plain texts of its leaves in order, and the factors of the node
 * and of its parts, each by the span of leaves [from, to) it covers.
 */
public class FactorGraph {
	private final List<String> leaves;
	private final Map<List<Integer>, Double> factors;

	/**
	 * @param factors span [from, to] -&gt; factor
	 */
	public FactorGraph(List<String> leaves, Map<List<Integer>, Double> factors) {
		this.leaves = new ArrayList<String>(leaves);
		this.factors = factors;
	}

	/**
	 * The graph with other leaves (as many), the factors kept.
	 * 
	 * @throws IllegalArgumentException when the number of leaves differs
	 */
	public FactorGraph substitute(List<String> leaves) {
		if (leaves.size() != this.leaves.size()) {
			throw new IllegalArgumentException(leaves.size() + " leaves for a graph of " + this.leaves.size());
		}
		return new FactorGraph(leaves, factors);
	}

	public List<String> getLeaves() {
		return leaves;
	}

	/** The factor of the span [from, to); 1 when no part of the node covers it. */
	public double getFactor(int from, int to) {
		final Double factor = factors.get(Arrays.asList(from, to));
		return factor == null ? 1 : factor;
	}
}
