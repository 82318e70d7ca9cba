package ai.filter.fuzzy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Median of the window and the soft light blend.
 */
class FuzzyFilterTest {

	@Test
	void medianRemovesLonePixelsAndKeepsEdges() {
		int[][] img = new int[5][6];
		for (int i = 0; i < 5; i++) {
			for (int j = 3; j < 6; j++) {
				img[i][j] = 200;
			}
		}
		img[2][1] = 255;
		img[1][4] = 0;
		int[][] out = new MedianFilter(3).filterMedian(img);
		for (int i = 0; i < 5; i++) {
			assertArrayEquals(new int[] { 0, 0, 0, 200, 200, 200 }, out[i]);
		}
		// the median of 9 levels, the corner window repeating its edge pixels
		int[][] ramp = { { 1, 2, 3 }, { 4, 5, 6 }, { 7, 8, 9 } };
		int[][] m = new MedianFilter(3).filterMedian(ramp);
		assertEquals(5, m[1][1]);
		assertEquals(2, m[0][0]);
	}

	@Test
	void softLightDarkensUnderMiddleGreyAndLightensAbove() {
		int[][] base = { { 64, 128, 200 } };
		int[][] dark = new SoftLightFilter().filterBlend(new int[][] { { 0, 0, 0 } }, base);
		int[][] light = new SoftLightFilter().filterBlend(new int[][] { { 255, 255, 255 } }, base);
		for (int j = 0; j < 3; j++) {
			double a = base[0][j] / 255.0;
			assertEquals(Math.round(255 * a * a), dark[0][j]);
			assertEquals(Math.round(255 * Math.sqrt(a)), light[0][j]);
		}
		// a middle grey top leaves the base as it is (within rounding)
		int[][] same = new SoftLightFilter().filterBlend(new int[][] { { 128, 128, 128 } }, base);
		for (int j = 0; j < 3; j++) {
			assertEquals(base[0][j], same[0][j], 1);
		}
	}
}
