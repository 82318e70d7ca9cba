package ai.calc.similarity;

/**
 * The cosine of the angle: a.b / (|a| |b|) over the common length; 0 when either is all zeros.
 */
public class CosineSimilarity extends AbstractSimilarity {

	@Override
	protected double compute(double[] a, double[] b) {
		double dot = 0, na = 0, nb = 0;
		int n = Math.min(a.length, b.length);
		for (int k = 0; k < n; k++) {
			dot += a[k] * b[k];
			na += a[k] * a[k];
			nb += b[k] * b[k];
		}
		if (na == 0 || nb == 0) {
			return 0;
		}
		return dot / (Math.sqrt(na) * Math.sqrt(nb));
	}
}
