package ai.filter;

import ai.test.filter.ExposureTransfer;

/**
 * Exposure, offset and gamma of a grey image, through the level table of ExposureTransfer.
 */
public class ExposureFilter extends ExposureTransfer {

	public ExposureFilter(double exposure, double offset, double gamma) {
		super(exposure, offset, gamma);
	}

	/** Each level (0-255) of the [row][column] matrix mapped through the table. */
	public int[][] filterExposure(int[][] input) {
		int[][] result = new int[input.length][];
		for (int i = 0; i < input.length; i++) {
			result[i] = transfer(input[i]);
		}
		return result;
	}
}
