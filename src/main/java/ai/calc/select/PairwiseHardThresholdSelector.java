/*
 * Keeps, in input order, each pair whose right value is present and reaches the fixed threshold.
 */
package ai.calc.select;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Chooses the pairs whose value (right side) is at least the threshold.
 */
public class PairwiseHardThresholdSelector<K> implements Selector<Pair<K, Double>> {

	private final double threshold;

	public PairwiseHardThresholdSelector(double threshold) {
		this.threshold = threshold;
	}

	public List<Pair<K, Double>> select(List<Pair<K, Double>> items) {
		List<Pair<K, Double>> result = new ArrayList<Pair<K, Double>>();
		for (Pair<K, Double> item : items) {
			// A null value is dropped rather than read as 0; a value equal to the threshold is
			// kept.
			if (item.getRight() != null && item.getRight() >= threshold) {
				result.add(item);
			}
		}
		return result;
	}
}
