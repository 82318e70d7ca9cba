/*
 * Rounds a double to a fixed number of decimals as text, and prints int or double arrays and
 * matrices to standard output under a label.
 */
package ai.utils.format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

/**
 * Number formatting and array printing.
 */
public class FormatUtils {

	/** The value with exactly the given decimals, rounded half up ("45.60"). */
	public static String doubleToString(double value, int decimals) {
		// Rounding goes through Double.toString, so 2.675 gives "2.68"; new BigDecimal(2.675)
		// would hold the binary 2.67499... and give "2.67".
		return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}

	public static void printArray(String item, int[] values) {
		System.out.println(item + ": " + Arrays.toString(values));
	}

	public static void printArray(String item, double[] values) {
		System.out.println(item + ": " + Arrays.toString(values));
	}

	public static void printArray(String item, String source, int[][] values) {
		// The header line comes first, then one line per row; an empty matrix prints only the
		// header.
		System.out.println(item + " @" + source + ":");
		for (int[] row : values) {
			System.out.println(Arrays.toString(row));
		}
	}

	public static void printArray(String item, String source, double[][] values) {
		System.out.println(item + " @" + source + ":");
		for (double[] row : values) {
			System.out.println(Arrays.toString(row));
		}
	}
}
