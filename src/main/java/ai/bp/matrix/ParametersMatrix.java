package ai.bp.matrix;

import java.util.Arrays;

/**
 * The candidate values of the 17 segmentation parameters, one row per parameter in the order
 * AMS, AGD, EGD, NGD, NGT, EMR, ERD, AMN, NRD, ASI, ASE, EMS, EDD, NDD, AXS, EGT, ACT.
 */
public class ParametersMatrix {
	public static final String[] KEYS = new String[]{
		"AMS", "AGD", "EGD", "NGD", "NGT", "EMR", "ERD", "AMN", "NRD",
		"ASI", "ASE", "EMS", "EDD", "NDD", "AXS", "EGT", "ACT"
	};

	private int[][] matrix = new int[KEYS.length][0];

	/** Sets value col of parameter row; the row grows as needed. */
	public void setParameter(int row, int col, int value) {
		if (col >= matrix[row].length) {
			matrix[row] = Arrays.copyOf(matrix[row], col + 1);
		}
		matrix[row][col] = value;
	}

	/** The first cols values of each row (0 past the end of a row), as a new matrix. */
	public int[][] getMatrix(int cols) {
		int[][] result = new int[matrix.length][];
		for (int row = 0; row < matrix.length; row++) {
			result[row] = Arrays.copyOf(matrix[row], cols);
		}
		return result;
	}

	public int[] getRow(int row) {
		return matrix[row];
	}

	public int getRows() {
		return matrix.length;
	}
}
