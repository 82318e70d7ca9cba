package ai.filter.pass;

import ai.filter.fuzzy.GaussianFilter;

/**
 * High pass of a grey image: the image less its Gaussian blur of the given radius, around 127.
 */
public class HighPassFilter {

	private final GaussianFilter blur;

	public HighPassFilter(int radius) {
		this.blur = new GaussianFilter(radius);
	}

	/** input - blur + 127 per pixel of the [row][column] matrix, limited to 0-255. */
	public int[][] filterHighPass(int[][] input) {
		int[][] blurred = blur.filterGaussianBlur(input);
		int[][] result = new int[input.length][input[0].length];
		for (int i = 0; i < input.length; i++) {
			for (int j = 0; j < input[0].length; j++) {
				result[i][j] = Math.max(0, Math.min(255, input[i][j] - blurred[i][j] + 127));
			}
		}
		return result;
	}
}
