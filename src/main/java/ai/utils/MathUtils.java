package ai.utils;

import java.util.List;

/**
 * Sums, means and variances of number lists.
 */
public class MathUtils {

	public static double sum(double[] values) {
		double sum = 0;
		for (double value : values) {
			sum += value;
		}
		return sum;
	}

	/** The mean; NaN for an empty list. */
	public static double calcMeanValue(List<Double> values) {
		double sum = 0;
		for (double value : values) {
			sum += value;
		}
		return sum / values.size();
	}

	/** The population variance; NaN for an empty list. */
	public static double calcVariance(List<Double> values) {
		double mean = calcMeanValue(values), sum = 0;
		for (double value : values) {
			sum += (value - mean) * (value - mean);
		}
		return sum / values.size();
	}
}
