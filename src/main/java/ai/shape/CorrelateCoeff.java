package ai.shape;

/**
 * Correlation of two equally long samples.
 */
public class CorrelateCoeff {

	/** Pearson's r: cov(a, b) / (σa·σb); 0 when either sample is constant. */
	public static double getPearsonCorrelation(double[] a, double[] b) {
		int n = a.length;
		double ma = 0, mb = 0;
		for (int i = 0; i < n; i++) {
			ma += a[i] / n;
			mb += b[i] / n;
		}
		double cov = 0, va = 0, vb = 0;
		for (int i = 0; i < n; i++) {
			cov += (a[i] - ma) * (b[i] - mb);
			va += (a[i] - ma) * (a[i] - ma);
			vb += (b[i] - mb) * (b[i] - mb);
		}
		return va == 0 || vb == 0 ? 0 : cov / Math.sqrt(va * vb);
	}
}
