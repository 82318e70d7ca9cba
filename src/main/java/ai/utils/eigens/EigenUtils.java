package ai.utils.eigens;

/**
 * Helpers for eigen (feature) sequences and their weight values.
 */
public class EigenUtils {

	/** The values with each capped at limit (a new array). */
	public static int[] trimValues(int[] values, int limit) {
		int[] result = new int[values.length];
		for (int k = 0; k < values.length; k++) {
			result[k] = Math.min(values[k], limit);
		}
		return result;
	}

	/** The maximum of each column over the rows (rows may differ in length). */
	public static double[] getMaxs(double[][] mat) {
		int cols = 0;
		for (double[] row : mat) {
			cols = Math.max(cols, row.length);
		}
		double[] result = new double[cols];
		java.util.Arrays.fill(result, Double.NEGATIVE_INFINITY);
		for (double[] row : mat) {
			for (int k = 0; k < row.length; k++) {
				result[k] = Math.max(result[k], row[k]);
			}
		}
		return result;
	}

	/**
	 * Each value divided by its column's factor (a factor of 0 or none leaves the value as it is);
	 * a new array.
	 */
	public static double[] scale(double[] seq, double[] factor) {
		double[] result = new double[seq.length];
		for (int k = 0; k < seq.length; k++) {
			double f = k < factor.length ? factor[k] : 0;
			result[k] = f == 0 ? seq[k] : seq[k] / f;
		}
		return result;
	}

	/** The values joined by commas; string2Double reads it back. */
	public static String toString(Double[] values) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < values.length; k++) {
			if (k > 0) {
				sb.append(',');
			}
			sb.append(values[k]);
		}
		return sb.toString();
	}

	public static Double[] string2Double(String text) {
		if (text == null || text.isEmpty()) {
			return new Double[0];
		}
		String[] parts = text.split(",");
		Double[] result = new Double[parts.length];
		for (int k = 0; k < parts.length; k++) {
			result[k] = Double.valueOf(parts[k].trim());
		}
		return result;
	}

	/** The sums position by position, as long as the longer one. */
	public static Double[] mergeValue(Double[] a, Double[] b) {
		Double[] result = new Double[Math.max(a.length, b.length)];
		for (int k = 0; k < result.length; k++) {
			result[k] = (k < a.length ? a[k] : 0.0) + (k < b.length ? b[k] : 0.0);
		}
		return result;
	}
}
