package ai.filter.pass;

import java.util.Arrays;

/**
 * Trimming and scaling of filtered curves.
 */
public class CurveFilter {

	/**
	 * The curve without its first head and last tail values; empty when nothing is left.
	 */
	public static double[] trim(double[] data, int head, int tail) {
		if (data.length <= head + tail) {
			return new double[0];
		}
		return Arrays.copyOfRange(data, head, data.length - tail);
	}

	/**
	 * The curve scaled as by scale(data, basePulse), then its height above basePulse[0] multiplied
	 * by curRef / baseRef: a curve of reference curRef is drawn against the base reference.
	 */
	public static double[] scale(double[] data, double curRef, double baseRef, double[] basePulse) {
		double[] result = scale(data, basePulse);
		double factor = curRef / baseRef;
		for (int i = 0; i < result.length; i++) {
			result[i] = basePulse[0] + (result[i] - basePulse[0]) * factor;
		}
		return result;
	}

	/**
	 * The curve moved linearly so that its lowest value is basePulse[0] and its highest
	 * basePulse[1]; a flat curve becomes basePulse[0] throughout.
	 */
	public static double[] scale(double[] data, double[] basePulse) {
		double[] result = new double[data.length];
		if (data.length == 0) {
			return result;
		}
		double min = data[0], max = data[0];
		for (double value : data) {
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		double range = max - min;
		for (int i = 0; i < data.length; i++) {
			result[i] = range > 0 ? basePulse[0] + (data[i] - min) / range * (basePulse[1] - basePulse[0]) : basePulse[0];
		}
		return result;
	}
}
