package ai.calc.similarity;

/**
 * The Euclidean distance sqrt(sum (a_i - b_i)^2) over the common length (0 for equal vectors; the
 * eigen calculations scale and quantise it as a magnitude).
 */
public class EuclideanSimilarity extends AbstractSimilarity {

	@Override
	protected double compute(double[] a, double[] b) {
		double sum = 0;
		int n = Math.min(a.length, b.length);
		for (int k = 0; k < n; k++) {
			double d = a[k] - b[k];
			sum += d * d;
		}
		return Math.sqrt(sum);
	}
}
