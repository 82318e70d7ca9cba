package ai.filter.grow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.graph.Area;
import ai.graph.Node;
import ai.graph.Tuple;
import ai.grid.handler.GreyscaleMergeHandler;
import ai.grid.impl.AreaImpl;
import ai.grid.matrix.NodeMatrix;

import java.awt.Point;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Marching squares contours and the magic wand.
 */
class GrowFilterTest {

	/** A 10x10 image, 200 in rows 3..6 and columns 2..7, 0 elsewhere. */
	private static int[][] block() {
		int[][] img = new int[10][10];
		for (int i = 3; i <= 6; i++) {
			for (int j = 2; j <= 7; j++) {
				img[i][j] = 200;
			}
		}
		return img;
	}

	@Test
	void contourRunsThroughTheSquaresAcrossTheThresholdHalfwayByLevel() {
		int[][] img = block();
		int[] flat = new int[100];
		for (int i = 0; i < 100; i++) {
			flat[i] = img[i / 10][i % 10];
		}
		MarchingSquares ms = new MarchingSquares();
		Set<Point> squares = ms.getContourPointSet(flat, 10, 10, 100);
		Set<Point> ring = new HashSet<Point>();
		for (int y = 2; y <= 6; y++) {
			for (int x = 1; x <= 7; x++) {
				if (y == 2 || y == 6 || x == 1 || x == 7) {
					ring.add(new Point(x, y));
				}
			}
		}
		assertEquals(ring, squares);
		// level 100 lies halfway between 0 and 200: the path keeps half a pixel outside the block
		PathIterator it = ms.getContourPath(img, 100).getPathIterator(null);
		double[] c = new double[6];
		int points = 0;
		for (; !it.isDone(); it.next(), points++) {
			it.currentSegment(c);
			assertTrue(c[0] == 1.5 || c[0] == 7.5 || c[1] == 2.5 || c[1] == 6.5, c[0] + "," + c[1]);
			assertTrue(c[0] >= 1.5 && c[0] <= 7.5 && c[1] >= 2.5 && c[1] <= 6.5);
		}
		assertEquals(2 * ring.size(), points);
	}

	@Test
	void areaContoursAreCountedPerThresholdAndGroup() {
		// an area of two levels in a 8x10 matrix: 50 in columns 1..4, 150 in columns 5..8 of rows 1..6
		Integer[][] levels = new Integer[8][10];
		List<Node<Integer>> nodes = new ArrayList<Node<Integer>>();
		for (int i = 1; i <= 6; i++) {
			for (int j = 1; j <= 8; j++) {
				levels[i][j] = j <= 4 ? 50 : 150;
			}
		}
		NodeMatrix<Integer> matrix = new NodeMatrix<Integer>(levels, new GreyscaleMergeHandler(), Integer.class);
		for (int i = 1; i <= 6; i++) {
			for (int j = 1; j <= 8; j++) {
				nodes.add(matrix.findNodeByRowsCols(i, j));
			}
		}
		Area<Integer> area = new AreaImpl<Integer>(nodes);
		MarchingSquares ms = new MarchingSquares();
		double[] none = { 1 };
		Set<Tuple<Integer>> contours = ms.getContours(area, new int[] { 100, 120, 200 }, none, 0);
		// each of 100 and 120 crosses between columns 4 and 5 in the 5 squares of rows 1..6; 200 nowhere
		assertEquals(2, ms.getContourNumber());
		assertEquals(10, contours.size());
		for (Tuple<Integer> t : contours) {
			assertEquals(4, t.getX());
		}
		assertEquals(Math.PI / 2, ms.mainDirection(contours), 1e-9);
		assertNull(ms.getContours(area, new int[] { 200 }, none, 0));
		// groups of no more than minGroupNum squares are left out
		assertNull(ms.getContours(area, new int[] { 100 }, none, 5));
		assertEquals(0, ms.getContourNumber());
	}

	@Test
	void wandTakesTheConnectedPixelsWithinToleranceOfTheSeed() {
		int[][] img = block();
		img[0][9] = 200;
		img[4][4] = 120;
		WandFilter wand = new WandFilter(100);
		int[][] region = wand.filterWand(img, 3, 4);
		int size = 0;
		for (int[] row : region) {
			for (int v : row) {
				size += v;
			}
		}
		// the block, its 120 inside, but not the far 200 pixel nor the 0 background
		assertEquals(24, size);
		assertEquals(1, region[4][4]);
		assertEquals(0, region[0][9]);
		int[][] out = wand.drawOutline(img, region);
		assertEquals(0xFF0000, out[3][2]);
		assertEquals(120, out[4][4]);
		assertEquals(0, out[0][0]);
	}
}
