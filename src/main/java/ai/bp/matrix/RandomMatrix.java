package ai.bp.matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The search space of the segmentation parameters (one column per parameter row of ParametersMatrix,
 * in the order of ParametersMatrix.KEYS) and random batches of sample indices.
 */
public class RandomMatrix {
	private static final int[] MINS = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/** AMS (the least area size) spans 0..128 around the engine's AREA_MIN_SIZE of 64; the others 0..100. */
	private static final int[] MAXS = { 128, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 };

	public static int[][] getMins() {
		return column(MINS);
	}

	public static int[][] getMaxs() {
		return column(MAXS);
	}

	private static int[][] column(int[] values) {
		int[][] matrix = new int[values.length][];
		for (int i = 0; i < values.length; i++) {
			matrix[i] = new int[] { values[i] };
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
