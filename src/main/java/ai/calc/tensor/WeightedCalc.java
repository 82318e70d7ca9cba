package ai.calc.tensor;

import ai.calc.ExpectCalc;

/**
 * The size-weighted mean: sum(s_i * w_i) / sum(s_i), with w_i the similarities (0 when the sizes
 * add up to 0). The mean size cancels out.
 */
public class WeightedCalc implements ExpectCalc {

	@Override
	public double calcExpect(double[] sizes, double[] similarities, double avgSize) {
		double num = 0, den = 0;
		for (int k = 0; k < sizes.length && k < similarities.length; k++) {
			num += sizes[k] * similarities[k];
			den += sizes[k];
		}
		return den == 0 ? 0 : num / den;
	}
}
