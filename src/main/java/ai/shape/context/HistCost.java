package ai.shape.context;

/**
 * Matching cost of shape context histograms: the χ² statistic of the normalised histograms.
 */
public class HistCost {

	private static final double EPS = 2.2204e-16;

	/** cost[i][j] = ½ Σk (h1 - h2)² / (h1 + h2), each histogram divided by its sum first: 0 (same) .. 1. */
	public double[][] compute(double[][] feat1, double[][] feat2) {
		double[][] cost = new double[feat1.length][feat2.length];
		for (int i = 0; i < feat1.length; i++) {
			double s1 = sum(feat1[i]);
			for (int j = 0; j < feat2.length; j++) {
				double s2 = sum(feat2[j]);
				double c = 0;
				for (int k = 0; k < feat1[i].length; k++) {
					double a = feat1[i][k] / s1, b = feat2[j][k] / s2;
					c += (a - b) * (a - b) / (a + b + EPS);
				}
				cost[i][j] = c / 2;
			}
		}
		return cost;
	}

	private static double sum(double[] h) {
		double s = EPS;
		for (double v : h) {
			s += v;
		}
		return s;
	}
}
