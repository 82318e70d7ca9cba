package ai.calc.select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math3.distribution.TDistribution;

/**
 * Chooses the head of the pairs ranked by value (right side), highest first: going down the
 * ranking, it stops at the first drop (the value before less this value) that is significantly
 * larger than the drops of the window before it.
 * <p>
 * The window of the drop at rank i (counted from 0) is the window drops just before it, so the
 * first window + 1 ranks are always chosen. The drop is significant when a one-sided t-test of it
 * as a new observation of the window's drops, t = (drop - mean) / (sd * sqrt(1 + 1 / n)) with n - 1
 * degrees of freedom (n = window, sd the drops' sample deviation), reaches the confidence; when the
 * drops of the window are all equal (sd 0), any larger drop is significant. The items from that
 * rank on are left out. Equal values keep the order of the items; a pair without value counts
 * as 0. The pairs chosen keep the order of the items.
 * </p>
 */
public class PairwiseWindowTTestSelector<K> implements Selector<Pair<K, Double>> {

	private final int window;
	private final double confidence;

	/**
	 * @param window the number of drops a drop is compared with, at least 2
	 * @param confidence the confidence (0 to 1) at which a drop is significant
	 */
	public PairwiseWindowTTestSelector(int window, double confidence) {
		if (window < 2) {
			throw new IllegalArgumentException("window must be at least 2: " + window);
		}
		this.window = window;
		this.confidence = confidence;
	}

	public List<Pair<K, Double>> select(List<Pair<K, Double>> items) {
		List<Pair<K, Double>> ranked = new ArrayList<Pair<K, Double>>(items);
		Collections.sort(ranked, Comparator.comparingDouble((Pair<K, Double> p) -> value(p)).reversed());
		int cut = ranked.size();
		int n = window;
		for (int i = window + 1; i < ranked.size(); i++) {
			double[] drops = new double[n];
			double mean = 0;
			for (int j = 0; j < n; j++) {
				int k = i - n + j;
				drops[j] = value(ranked.get(k - 1)) - value(ranked.get(k));
				mean += drops[j];
			}
			mean /= n;
			double ss = 0;
			for (double d : drops) {
				ss += (d - mean) * (d - mean);
			}
			double sd = Math.sqrt(ss / (n - 1));
			double drop = value(ranked.get(i - 1)) - value(ranked.get(i));
			boolean significant;
			if (sd == 0) {
				significant = drop > mean;
			} else {
				double t = (drop - mean) / (sd * Math.sqrt(1 + 1.0 / n));
				significant = new TDistribution(null, n - 1).cumulativeProbability(t) >= confidence;
			}
			if (significant) {
				cut = i;
				break;
			}
		}
		Map<Pair<K, Double>, Boolean> chosen = new IdentityHashMap<Pair<K, Double>, Boolean>();
		for (Pair<K, Double> p : ranked.subList(0, cut)) {
			chosen.put(p, Boolean.TRUE);
		}
		List<Pair<K, Double>> result = new ArrayList<Pair<K, Double>>();
		for (Pair<K, Double> p : items) {
			if (chosen.containsKey(p)) {
				result.add(p);
			}
		}
		return result;
	}

	private static double value(Pair<?, Double> p) {
		return p.getRight() == null ? 0 : p.getRight();
	}
}
