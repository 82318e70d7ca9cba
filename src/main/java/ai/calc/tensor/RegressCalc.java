package ai.calc.tensor;

import ai.calc.ExpectCalc;

/**
 * The least-squares line of similarity against size, read at the mean size (which is the plain
 * mean of the similarities).
 */
public class RegressCalc implements ExpectCalc {

	@Override
	public double calcExpect(double[] sizes, double[] similarities, double avgSize) {
		int n = Math.min(sizes.length, similarities.length);
		if (n == 0) {
			return 0;
		}
		double mx = 0, my = 0;
		for (int k = 0; k < n; k++) {
			mx += sizes[k];
			my += similarities[k];
		}
		mx /= n;
		my /= n;
		double sxy = 0, sxx = 0;
		for (int k = 0; k < n; k++) {
			sxy += (sizes[k] - mx) * (similarities[k] - my);
			sxx += (sizes[k] - mx) * (sizes[k] - mx);
		}
		double slope = sxx == 0 ? 0 : sxy / sxx;
		return my + slope * (avgSize - mx);
	}
}
