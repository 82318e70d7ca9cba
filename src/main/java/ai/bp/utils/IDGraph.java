package ai.bp.utils;

/**
 * Quantises a feature value into an integer ID.
 */
public class IDGraph {

	/** The value rounded to the nearest whole number (NaN gives 0). */
	public static int idlize(double value) {
		return Double.isNaN(value) ? 0 : (int) Math.round(value);
	}
}
