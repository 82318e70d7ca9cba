package ai.bp.matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The search space of the segmentation parameters (each of ParametersMatrix.KEYS between MIN and MAX,
 * as a matrix of one column) and random batches of sample indices.
 */
public class RandomMatrix {
	private static final int MIN = 0;
	private static final int MAX = 100;

	/** The least value of each parameter, one column per row. */
	public static int[][] getMins() {
		return column(MIN);
	}

	/** The largest value of each parameter, one column per row. */
	public static int[][] getMaxs() {
		return column(MAX);
	}

	private static int[][] column(int value) {
		int[][] matrix = new int[ParametersMatrix.KEYS.length][1];
		for (int[] row : matrix) {
			row[0] = value;
		}
		return matrix;
	}

	/** The indices 0..n-1 shuffled and cut into batches of batchSize (the last one may be shorter). */
	public static int[][] batchGenerate(int n, int batchSize) {
		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			indices.add(i);
		}
		Collections.shuffle(indices);
		int[][] batches = new int[(n + batchSize - 1) / batchSize][];
		for (int b = 0; b < batches.length; b++) {
			batches[b] = new int[Math.min(batchSize, n - b * batchSize)];
			for (int i = 0; i < batches[b].length; i++) {
				batches[b][i] = indices.get(b * batchSize + i);
			}
		}
		return batches;
	}
}
