package ai.calc.similarity;

import java.util.HashSet;
import java.util.Set;

/**
 * The Jaccard index of the two value sets: |A and B| / |A or B| (1 when both are empty).
 */
public class JaccardSimilarity extends AbstractSimilarity {

	@Override
	protected double compute(double[] a, double[] b) {
		Set<Double> sa = new HashSet<Double>();
		Set<Double> union = new HashSet<Double>();
		for (double d : a) {
			sa.add(d);
			union.add(d);
		}
		Set<Double> inter = new HashSet<Double>();
		for (double d : b) {
			union.add(d);
			if (sa.contains(d)) {
				inter.add(d);
			}
		}
		return union.isEmpty() ? 1.0 : (double) inter.size() / union.size();
	}
}
