/*
 * Runs two shape entry points on small made inputs. ShapeSegment.fillBorder must fill a
 * rectangle's inside, given only its border pixels, on an image 6 rows by 10 columns. SCTest.match
 * must pair each point of an ellipse with the same-indexed point of a slightly stretched and
 * shifted copy, as read back from the match.txt it writes.
 */
package ai.test.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** The shape mains of ai.test.graph: a rectangle's border filled on a wide image, and two near shapes matched. */
class GraphMainsTest {

	@Test
	void aBorderIsFilledOnAnImageWiderThanTall() {
		// Twenty border pixels as (row, column): rows 1 and 4 across columns 2 to 7, then columns
		// 2 and 7 down rows 1 to 4, so each corner appears twice.
		int[][] border = new int[20][];
		for (int k = 0; k < 6; k++) {
			border[k] = new int[] {1, 2 + k};
			border[6 + k] = new int[] {4, 2 + k};
		}
		for (int k = 0; k < 4; k++) {
			border[12 + k] = new int[] {1 + k, 2};
			border[16 + k] = new int[] {1 + k, 7};
		}
		int[][] img = ShapeSegment.fillBorder(6, 10, border);
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 10; j++) {
				assertEquals(i >= 1 && i <= 4 && j >= 2 && j <= 7 ? 1 : 0, img[i][j], i + "," + j);
			}
		}
	}

	@Test
	void nearShapesMatchEveryPoint() throws Exception {
		double[][] x = new double[24][], y = new double[24][];
		for (int i = 0; i < 24; i++) {
			double a = 2 * Math.PI * i / 24;
			x[i] = new double[] {10 * Math.cos(a), 6 * Math.sin(a)};
			y[i] = new double[] {10.5 * Math.cos(a) + 1, 6 * Math.sin(a)};
		}
		Path match = Paths.get("match.txt");
		try {
			SCTest.match(x, y);
			// Rows are split on carriage returns, and each row holds the two matched indices
			// written as doubles, each followed by a comma.
			String[] rows = new String(Files.readAllBytes(match)).split("\r");
			assertEquals(24, rows.length, "no point goes to a free dummy");
			for (int i = 0; i < 24; i++) {
				assertEquals(i + ".0," + i + ".0,", rows[i]);
			}
		} finally {
			Files.deleteIfExists(match);
		}
	}
}
