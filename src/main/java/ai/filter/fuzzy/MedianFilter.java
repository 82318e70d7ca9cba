package ai.filter.fuzzy;

import java.util.Arrays;

/**
 * Median filter of a grey image over a square window.
 */
public class MedianFilter {

	private final int size;

	/** @param size the side of the window (odd: centred on the pixel) */
	public MedianFilter(int size) {
		this.size = size;
	}

	/** Each pixel of the [row][column] matrix becomes the median of its window; outside pixels repeat the nearest edge pixel. */
	public int[][] filterMedian(int[][] input) {
		int height = input.length, width = input[0].length, r = size / 2;
		int[][] result = new int[height][width];
		int[] window = new int[size * size];
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int k = 0;
				for (int di = -r; di < size - r; di++) {
					for (int dj = -r; dj < size - r; dj++) {
						window[k++] = input[Math.max(0, Math.min(height - 1, i + di))][Math.max(0, Math.min(width - 1, j + dj))];
					}
				}
				Arrays.sort(window);
				result[i][j] = window[window.length / 2];
			}
		}
		return result;
	}
}
