package ai.shape.context;

/**
 * Shape context descriptors: for each point, the log-polar histogram (12 angle bins by 5 distance
 * bins from 1/8 to 2 mean distances) of where the other inlier points lie.
 */
public class ShapeContext {

	private static final int THETA_BINS = 12;

	private static final int R_BINS = 5;

	private static final double R_INNER = 1.0 / 8, R_OUTER = 2.0;

	private double mean_dist;

	/**
	 * @param points n rows of (x, y)
	 * @param meanDist the distance scale; a negative value takes the mean distance between the inlier points
	 * @param outliers 1 marks a point that counts in no histogram (at least n entries)
	 * @return n histograms of THETA_BINS·R_BINS counts, angle bin t and distance bin r at r·THETA_BINS + t
	 */
	public double[][] compute(double[][] points, double meanDist, int[] outliers) {
		int n = points.length;
		double[][] r = new double[n][n], theta = new double[n][n];
		double sum = 0;
		int pairs = 0;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				double dx = points[j][0] - points[i][0], dy = points[j][1] - points[i][1];
				r[i][j] = Math.hypot(dx, dy);
				theta[i][j] = Math.atan2(dy, dx);
				if (outliers[i] == 0 && outliers[j] == 0) {
					sum += r[i][j];
					pairs++;
				}
			}
		}
		mean_dist = meanDist < 0 ? sum / pairs : meanDist;
		double logInner = Math.log(R_INNER), logStep = (Math.log(R_OUTER) - logInner) / (R_BINS - 1);
		double[][] hist = new double[n][THETA_BINS * R_BINS];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				double rn = r[i][j] / mean_dist;
				if (i == j || outliers[j] != 0 || rn >= R_OUTER) {
					continue;
				}
				// edges at R_INNER·(R_OUTER/R_INNER)^(k/(R_BINS-1)); nearer than R_INNER is bin 0
				int rb = rn < R_INNER ? 0 : (int) Math.floor((Math.log(rn) - logInner) / logStep) + 1;
				double t = (theta[i][j] + 2 * Math.PI) % (2 * Math.PI);
				int tb = Math.min(THETA_BINS - 1, (int) (t / (2 * Math.PI / THETA_BINS)));
				hist[i][Math.min(rb, R_BINS - 1) * THETA_BINS + tb]++;
			}
		}
		return hist;
	}

	/** The distance scale of the last compute. */
	public double getMean_dist() {
		return mean_dist;
	}
}
