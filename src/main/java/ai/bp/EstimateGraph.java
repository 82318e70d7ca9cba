package ai.bp;

/**
 * Estimates the next search intervals beyond a parameter space [mins, maxs], cell by cell: the
 * interval of the same width (at least 1) on the left or on the right of it.
 */
public class EstimateGraph {

	/** The new lower bounds: mins - (maxs - mins). */
	public static int[][] extendLeftInterval(int[][] mins, int[][] maxs) {
		return extend(mins, maxs, -1);
	}

	/** The new upper bounds: maxs + (maxs - mins). */
	public static int[][] extendRightInterval(int[][] mins, int[][] maxs) {
		return extend(maxs, mins, 1);
	}

	private static int[][] extend(int[][] from, int[][] other, int sign) {
		int[][] result = new int[from.length][];
		for (int i = 0; i < from.length; i++) {
			result[i] = new int[from[i].length];
			for (int j = 0; j < from[i].length; j++) {
				result[i][j] = from[i][j] + sign * Math.max(1, Math.abs(from[i][j] - other[i][j]));
			}
		}
		return result;
	}
}
