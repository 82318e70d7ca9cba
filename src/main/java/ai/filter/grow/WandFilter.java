package ai.filter.grow;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Magic wand of a grey image: the 4-connected region around a seed pixel whose levels differ from the
 * seed's by no more than the tolerance.
 */
public class WandFilter {

	/** Colour of the outline drawn by drawOutline (an RGB value, shown as colour by ImageArrayUtils.array2dToImage). */
	private static final int OUTLINE = 0xFF0000;

	private static final int[][] STEPS = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };

	private final int tolerance;

	public WandFilter(int tolerance) {
		this.tolerance = tolerance;
	}

	/**
	 * @param x column of the seed
	 * @param y row of the seed
	 * @return a matrix of the input's size: 1 in the region, 0 elsewhere
	 */
	public int[][] filterWand(int[][] input, int x, int y) {
		int height = input.length, width = input[0].length, seed = input[y][x];
		int[][] region = new int[height][width];
		Deque<int[]> queue = new ArrayDeque<int[]>();
		region[y][x] = 1;
		queue.add(new int[] { y, x });
		while (!queue.isEmpty()) {
			int[] p = queue.poll();
			for (int[] d : STEPS) {
				int i = p[0] + d[0], j = p[1] + d[1];
				if (i >= 0 && i < height && j >= 0 && j < width && region[i][j] == 0
						&& Math.abs(input[i][j] - seed) <= tolerance) {
					region[i][j] = 1;
					queue.add(new int[] { i, j });
				}
			}
		}
		return region;
	}

	/** A copy of the original with the outline of the region (its pixels with a 4-neighbour outside it or on the image border) in red. */
	public int[][] drawOutline(int[][] original, int[][] region) {
		int height = original.length, width = original[0].length;
		int[][] result = new int[height][];
		for (int i = 0; i < height; i++) {
			result[i] = original[i].clone();
			for (int j = 0; j < width; j++) {
				if (region[i][j] == 1 && (i == 0 || j == 0 || i == height - 1 || j == width - 1 || region[i - 1][j] == 0
						|| region[i + 1][j] == 0 || region[i][j - 1] == 0 || region[i][j + 1] == 0)) {
					result[i][j] = OUTLINE;
				}
			}
		}
		return result;
	}
}
