package ai.simulate.montecarlo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Estimates by random trials how likely each rooted spanning tree over a few weighted vertices is,
 * keeping track of how often each tree came out.
 * <p>
 * A trial picks a root at random by the root weights and walks from it at random (the next vertex
 * taken with a probability proportional to the weight between the two) until every vertex is
 * reached; the edge by which a vertex is first reached makes it a child of the vertex the walk came
 * from (Aldous-Broder). An unrooted spanning tree so comes out with a probability proportional to
 * the product of its edge weights.
 * </p>
 * Safe for several threads.
 */
public class TrackingMonteCarloSimulator {

	private final Random random = new Random();

	/**
	 * @param weights the symmetric weights between the vertices (the diagonal is not read); every
	 *            vertex must be reachable from every other through positive weights
	 * @param rootWeights the weight of each vertex to be the root, positive for at least one
	 * @param trials the number of trials, at least 1
	 * @return each tree that came out (the index of each vertex's parent, -1 for the root) -&gt; the
	 *         share of the trials it came out in, most frequent first (ties in the order they first
	 *         came out)
	 */
	public Map<List<Integer>, Double> simulate(double[][] weights, double[] rootWeights, int trials) {
		final int n = rootWeights.length;
		final Map<List<Integer>, Integer> counts = new LinkedHashMap<List<Integer>, Integer>();
		for (int t = 0; t < trials; t++) {
			final Integer[] parent = new Integer[n];
			final boolean[] reached = new boolean[n];
			int current = pick(rootWeights, -1);
			parent[current] = -1;
			reached[current] = true;
			int left = n - 1;
			while (left > 0) {
				final int next = pick(weights[current], current);
				if (!reached[next]) {
					reached[next] = true;
					parent[next] = current;
					left--;
				}
				current = next;
			}
			final List<Integer> tree = Collections.unmodifiableList(Arrays.asList(parent));
			final Integer count = counts.get(tree);
			counts.put(tree, count == null ? 1 : count + 1);
		}

		final List<Map.Entry<List<Integer>, Integer>> ranked = new ArrayList<Map.Entry<List<Integer>, Integer>>(counts.entrySet());
		// a stable sort keeps ties in the order they first came out
		ranked.sort((a, b) -> b.getValue() - a.getValue());
		final Map<List<Integer>, Double> shares = new LinkedHashMap<List<Integer>, Double>();
		for (Map.Entry<List<Integer>, Integer> e : ranked) {
			shares.put(e.getKey(), e.getValue() / (double) trials);
		}
		return shares;
	}

	/** An index drawn with a probability proportional to its weight, never skip. */
	private int pick(double[] weights, int skip) {
		double total = 0;
		for (int i = 0; i < weights.length; i++) {
			if (i != skip && weights[i] > 0) {
				total += weights[i];
			}
		}
		double r = random.nextDouble() * total;
		int last = -1;
		for (int i = 0; i < weights.length; i++) {
			if (i != skip && weights[i] > 0) {
				last = i;
				r -= weights[i];
				if (r < 0) {
					return i;
				}
			}
		}
		return last;
	}
}
