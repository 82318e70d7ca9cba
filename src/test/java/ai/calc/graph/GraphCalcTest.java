/*
 * Checks Hungarian.assign against a brute-force minimum over random 6 x 6 cost matrices. It also
 * checks SplitArea and NarrowCalc on a dumbbell-shaped grid, whose narrow bar must be found and
 * cut.
 */
package ai.calc.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.graph.Area;
import ai.graph.Node;
import ai.graph.Tuple;
import ai.utils.test.DataCreator;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Least-cost assignment, and the cut of an area at its neck.
 */
class GraphCalcTest {

	@Test
	void hungarianFindsTheLeastCostPermutation() {
		// A fixed seed keeps the 20 random matrices the same on every run.
		Random random = new Random(7);
		for (int round = 0; round < 20; round++) {
			double[][] cost = new double[6][6];
			for (double[] row : cost) {
				for (int j = 0; j < row.length; j++) {
					row[j] = random.nextInt(20);
				}
			}
			int[] assigned = Hungarian.assign(cost);
			boolean[] taken = new boolean[6];
			double total = 0;
			for (int i = 0; i < 6; i++) {
				// Each column may be given to only one row, so the result must be a permutation.
				assertTrue(!taken[assigned[i]]);
				taken[assigned[i]] = true;
				total += cost[i][assigned[i]];
			}
			assertEquals(least(cost, 0, new boolean[6]), total, 1e-9);
		}
	}

	/**
	 * Tries every column for each row in turn and keeps the cheapest total, 6! = 720 orders for a
	 * 6 x 6 matrix. The used flag is undone after each try.
	 */
	private static double least(double[][] cost, int row, boolean[] used) {
		if (row == cost.length) {
			return 0;
		}
		double best = Double.MAX_VALUE;
		for (int j = 0; j < cost.length; j++) {
			if (!used[j]) {
				used[j] = true;
				best = Math.min(best, cost[row][j] + least(cost, row + 1, used));
				used[j] = false;
			}
		}
		return best;
	}

	/** Two 12x12 blocks joined by a 3-row bar (columns 14..21) in a 20x36 grid. */
	private static int[][] dumbbell() {
		int[][] grid = new int[20][36];
		for (int i = 4; i < 16; i++) {
			for (int j = 2; j < 14; j++) {
				grid[i][j] = 1;
				grid[i][j + 20] = 1;
			}
		}
		for (int i = 9; i < 12; i++) {
			for (int j = 14; j < 22; j++) {
				grid[i][j] = 1;
			}
		}
		return grid;
	}

	@Test
	void areaIsCutInTheMiddleOfItsNeck() {
		Area<Integer> area = DataCreator.createArea(dumbbell());
		// The bar is 3 rows high, below the width 8.0, so it counts as a neck.
		List<Set<Node<Integer>>> parts = SplitArea.split(area, 8.0);
		assertEquals(2, parts.size());
		assertEquals(area.size(), parts.get(0).size() + parts.get(1).size());
		for (Set<Node<Integer>> part : parts) {
			// The bar spans columns 14 to 21, so a cut in its middle falls between columns 17 and
			// 18. Every node of a part must lie on the same side of that line.
			int side = part.iterator().next().getAbsolute_x() < 18 ? 0 : 1;
			for (Node<Integer> node : part) {
				assertEquals(side, node.getAbsolute_x() < 18 ? 0 : 1);
			}
		}
		// a bar wider than the width is no neck
		assertEquals(1, SplitArea.split(area, 2.0).size());

		// the neck is the one narrow part, listed under each edge sequence running through it
		Map<List<Node<Integer>>, List<Set<Tuple<Integer>>>> narrows = new NarrowCalc().getNarrows(area, 8.0);
		assertTrue(narrows.size() > 0);
		for (Map.Entry<List<Node<Integer>>, List<Set<Tuple<Integer>>>> e : narrows.entrySet()) {
			assertEquals(1, e.getValue().size());
			// 24 is the whole bar: 8 columns times 3 rows.
			assertEquals(24, e.getValue().get(0).size());
			for (Tuple<Integer> t : e.getValue().get(0)) {
				assertTrue(t.getY() >= 9 && t.getY() < 12 && t.getX() >= 14 && t.getX() < 22, t.toString());
			}
		}
	}
}
