/*
 * Builds dark 40 x 40 greyscale images with bright rectangles, and rectangular areas over one
 * shared node matrix, to check the filter layer. ImageRecognizer finds the areas and ImageFilter
 * keeps the two blobs. AreaFilter's predicates are checked one by one on areas of known shape, and
 * so is filterAreas' fallback when a pass would reject everything. The helper classes are checked
 * on small inputs.
 */
package ai.filter.grid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.filter.ConvolveFilter;
import ai.filter.fuzzy.GaussianFilter;
import ai.filter.image.ImageFilter;
import ai.graph.Area;
import ai.graph.Node;
import ai.grid.common.BackgroundShading;
import ai.grid.handler.GreyscaleMergeHandler;
import ai.grid.image.ImageRecognizer;
import ai.grid.impl.AreaImpl;
import ai.grid.matrix.NodeMatrix;
import ai.shape.Complexity;
import ai.utils.grid.String2Object;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The filter layer on made images and areas: ImageRecognizer + ImageFilter on two bright blobs,
 * the AreaSorter/AreaFilter rules, and the small helpers (Complexity, String2Object, convolution,
 * BackgroundShading).
 */
class AreaFilterTest {

	/**
	 * N is both the image side and the frame size passed to isFrame, isWithinSize and filterAreas,
	 * so the rectangles below are measured against 40.
	 */
	static final int N = 40;

	/** A dark N x N ground (20) with bright (200) rectangles {row, col, rows, cols}. */
	static Integer[][] image(int[]... blobs) {
		// Every pixel starts as ground, so a blob overwrites only its own cells.
		Integer[][] img = new Integer[N][N];
		for (Integer[] row : img) {
			Arrays.fill(row, 20);
		}
		// A blob covers rows b[0] to b[0]+b[2]-1 and columns b[1] to b[1]+b[3]-1; for example, {5,
		// 5, 10, 10} fills rows and columns 5 to 14. It must fit inside N, or the indexing throws.
		for (int[] b : blobs) {
			for (int i = b[0]; i < b[0] + b[2]; i++) {
				for (int j = b[1]; j < b[1] + b[3]; j++) {
					img[i][j] = 200;
				}
			}
		}
		return img;
	}

	/**
	 * Built once from an all-ground image: rect picks nodes only by position, so the rule tests
	 * depend on geometry alone and not on grey levels.
	 */
	static final NodeMatrix<Integer> M = new NodeMatrix<Integer>(image(), new GreyscaleMergeHandler(), Integer.class);

	/** An area of the rectangle at (row, col) with rows x cols nodes of M. */
	static Area<Integer> rect(int row, int col, int rows, int cols) {
		List<Node<Integer>> nodes = new ArrayList<Node<Integer>>();
		for (int i = row; i < row + rows; i++) {
			for (int j = col; j < col + cols; j++) {
				nodes.add(M.findNodeByRowsCols(i, j));
			}
		}
		return new AreaImpl<Integer>(nodes);
	}

	/**
	 * Reduces an area to "row,col" strings, so areas compare by position regardless of node
	 * identity or order.
	 */
	static Set<String> cells(Area<Integer> area) {
		Set<String> s = new HashSet<String>();
		for (Node<Integer> n : area.getChilds()) {
			s.add(n.getData().getRow() + "," + n.getData().getCol());
		}
		return s;
	}

	static Set<String> cells(int row, int col, int rows, int cols) {
		Set<String> s = new HashSet<String>();
		for (int i = row; i < row + rows; i++) {
			for (int j = col; j < col + cols; j++) {
				s.add(i + "," + j);
			}
		}
		return s;
	}

	@Test
	void recognizerAndFilterFindTheTwoBlobs() {
		// b2 covers rows 22 to 33 and columns 24 to 31. Neither blob touches the frame or the
		// other blob, so each stays a separate area.
		int[] b1 = {5, 5, 10, 10}, b2 = {22, 24, 12, 8};
		ImageRecognizer r = new ImageRecognizer(image(b1, b2));
		List<Area<Integer>> areas = r.comexAreas(r.getFrontAreas());
		assertEquals(3, areas.size(), "ground and two blobs");
		List<Area<Integer>> kept = ImageFilter.filterAreas(new ArrayList<Area<Integer>>(areas), N, N, 0);
		assertEquals(2, kept.size(), "the ground touches the frame and is dropped");
		Set<Set<String>> got = new HashSet<Set<String>>();
		for (Area<Integer> a : kept) {
			got.add(cells(a));
		}
		Set<Set<String>> want = new HashSet<Set<String>>(Arrays.asList(cells(5, 5, 10, 10), cells(22, 24, 12, 8)));
		assertEquals(want, got);
	}

	@Nested
	class Rules {
		AreaFilter<Integer> f = new AreaFilter<Integer>(0);

		@Test
		void narrowAndMark() {
			// 1 row by 30 columns gives a thinness of 1/30, about 0.033.
			assertTrue(f.isNarrow(rect(10, 5, 1, 30), 64, 0.1), "1 x 30 is thinner than 0.1");
			assertTrue(f.isNarrow(rect(10, 10, 5, 5), 64, 0.1), "25 nodes are fewer than 64");
			assertFalse(f.isNarrow(rect(10, 10, 10, 10), 64, 0.1));
			assertFalse(f.isMark(rect(10, 10, 10, 10)));
			// The border of a 10 x 10 square: 10 + 10 + 8 + 8 = 36 nodes in a 100-cell bounding
			// box.
			List<Node<Integer>> ring = new ArrayList<Node<Integer>>(rect(10, 10, 10, 1).getChilds());
			ring.addAll(rect(10, 19, 10, 1).getChilds());
			ring.addAll(rect(10, 11, 1, 8).getChilds());
			ring.addAll(rect(19, 11, 1, 8).getChilds());
			assertFalse(f.isMark(new AreaImpl<Integer>(ring)), "36 of 100: not sparse enough");
			List<Node<Integer>> dots = new ArrayList<Node<Integer>>(rect(10, 10, 1, 1).getChilds());
			dots.addAll(rect(15, 15, 1, 1).getChilds());
			dots.addAll(rect(19, 19, 1, 1).getChilds());
			// The dots span rows and columns 10 to 19, so 3 nodes fill 3 of the 100 cells.
			assertTrue(f.isMark(new AreaImpl<Integer>(dots)), "3 nodes spread over 10 x 10");
			// 100 + 25 = 125: the sizes of the listed areas are summed.
			assertEquals(125, f.assertSizeSummary(Arrays.asList(rect(0, 0, 10, 10), rect(0, 0, 5, 5))));
		}

		@Test
		void noiseFrameSizeShape() {
			assertTrue(f.isNoise(rect(10, 10, 7, 20), 8, 64, 0.1), "7 rows are fewer than 8");
			assertTrue(f.isNoise(rect(10, 10, 3, 3), 8, 64, 0.1));
			assertFalse(f.isNoise(rect(10, 10, 10, 10), 8, 64, 0.1));
			assertTrue(f.isFrame(rect(0, 10, 10, 10), N, N));
			assertTrue(f.isFrame(rect(10, 30, 10, 10), N, N), "reaches the last column");
			assertFalse(f.isFrame(rect(10, 10, 10, 10), N, N));
			// A 10 x 10 area scores 10. The 36 x 36 area falls below 9.5 because its side exceeds
			// 32.
			assertEquals(10, f.isWithinSize(rect(10, 10, 10, 10), N, N), 1e-9);
			assertTrue(f.isWithinSize(rect(2, 2, 36, 36), N, N) < 9.5, "36 is over 0.8 * 40");
			// The square gives 1.0 and the 5 x 20 area gives 4.0, which is 20 / 5.
			assertEquals(1.0, f.isOval(rect(10, 10, 10, 10)), 1e-9);
			assertEquals(4.0, f.isOval(rect(10, 10, 5, 20)), 1e-9);
			// Rows and columns 10 to 19 both average to 14.5.
			assertArrayEquals(new double[] {14.5, 14.5}, f.centriod(rect(10, 10, 10, 10)), 1e-9);
			// The centroids are (0.5, 0.5) and (0.5, 10.5). Their mean is (0.5, 5.5), so each area
			// lies 5 away from it.
			double[] d = f.getDist2Centriod(Arrays.asList(rect(0, 0, 2, 2), rect(0, 10, 2, 2)));
			assertArrayEquals(new double[] {5, 5}, d, 1e-9);
		}

		@Test
		void filterAreasKeepsOnlyTheGoodOne() {
			Area<Integer> good = rect(10, 10, 10, 10);
			// Apart from good, each area fails exactly the rule named beside it.
			List<Area<Integer>> list = new ArrayList<Area<Integer>>(Arrays.asList(good,
					rect(0, 5, 10, 10),		// frame
					rect(20, 20, 3, 3),		// noise
					rect(12, 5, 8, 30),		// shape: 30 / 8 is over 2.0
					rect(2, 2, 36, 36)));	// size: over 0.8 of the image
			assertEquals(Arrays.asList(good), ImageFilter.filterAreas(list, N, N, 0));
		}

		@Test
		void filterAreasSparesTheBestWhenAPassRejectsAll() {
			// When a pass would reject every area, some survive: the single oversize area is kept,
			// and both thin areas are kept by the shape pass.
			List<Area<Integer>> big = Arrays.asList(rect(2, 2, 36, 36));
			assertEquals(1, ImageFilter.filterAreas(new ArrayList<Area<Integer>>(big), N, N, 0).size(), "size");
			List<Area<Integer>> thin = Arrays.asList(rect(5, 5, 8, 30), rect(20, 5, 9, 30));
			assertEquals(2, ImageFilter.filterAreas(new ArrayList<Area<Integer>>(thin), N, N, 0).size(), "shape");
		}
	}

	@Test
	void helpers() {
		// 0.39 separates the compact square, which scores below it, from the 1 x 30 line, which
		// scores above it.
		assertTrue(Complexity.compute(rect(10, 10, 10, 10)) < 0.39);
		assertTrue(Complexity.compute(rect(10, 5, 1, 30)) > 0.39);
		// The expected output shows both <BR> and <br/> ending a row, &nbsp; becoming a space, and
		// the <p> tags dropped.
		Character[][] chars = String2Object.string2Object(String2Object.parseHtml("<p>ab<BR>c&nbsp;d<br/></p>"));
		assertArrayEquals(new Character[][] {{'a', 'b'}, {'c', ' ', 'd'}}, chars);
		// Radius 5 gives 2 * 5 + 1 = 11 taps, normalised to sum to 1.
		double[] k = new GaussianFilter(5, 1.0D).gaussianKernel();
		assertEquals(11, k.length);
		assertEquals(1.0, Arrays.stream(k).sum(), 1e-9);
		// The filter is separable: the column kernel {1, 1, 1} and the row kernel {1, 0, -1}. The
		// result is flattened row-major, so dx[4] is the centre, row 1 times 3 plus column 1.
		double[] dx = new ConvolveFilter().conv2(new int[][] {{0, 1, 2}, {0, 1, 2}, {0, 1, 2}},
				new double[] {1, 1, 1}, new double[] {1, 0, -1}, ConvolveFilter.ZERO);
		assertEquals(6.0, dx[4], 1e-9);	// centre: (2 - 0) summed over three rows
		// A flat image stays flat: even corner (1, 2) keeps 50, so the edges are not darkened.
		int[][] blur = new GaussianFilter(2).filterGaussianBlur(new int[][] {{50, 50, 50}, {50, 50, 50}});
		assertEquals(50, blur[1][2]);
		// The <br> tags become <BR>, and only the middle line, whose bb touches the ground, is
		// wrapped in the div.
		assertEquals("aaaa<BR><div id='eng'>abba</div><BR>aaaa<BR>",
				BackgroundShading.addBackgroundHtml("aaaa<br>abba<br>aaaa"), "the bb area touches the ground");
	}
}
