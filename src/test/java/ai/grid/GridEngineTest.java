/*
 * Runs the grid engine on small character and grey matrices. borders maps each node's equal
 * neighbours and differing-neighbour tuples, either through a MergeContainer or by direct calls.
 * mergeAll then repeats the cell and turtle cycle at growing levels until one cell holds every
 * merged area. The nested groups check these stages in pipeline order: borders, cell splitting,
 * merging, and finally operations on the merged areas. Every merge test must run borders first,
 * because merging relies on the neighbour links it sets.
 */
package ai.grid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.calc.grid.MergeAreas;
import ai.calc.grid.MergeSparses;
import ai.graph.Area;
import ai.graph.Node;
import ai.graph.Tuple;
import ai.grid.handler.CharacterMergeHandler;
import ai.grid.handler.GreyscaleMergeHandler;
import ai.grid.impl.AreaImpl;
import ai.grid.matrix.GridMatrix;
import ai.grid.matrix.NodeMatrix;
import ai.grid.mr.container.MergeContainer;
import ai.grid.mr.mapper.BorderMapper;
import ai.grid.mr.splitter.GridSplit;
import ai.grid.mr.splitter.NodeSplit;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The grid engine on small made matrices: node borders (TestBorderCalc), cells (TestNodeMerge),
 * merging equal neighbours into areas (TestAreaMerge's loop), GridRecognizer, MergeSparses/MergeAreas.
 */
class GridEngineTest {

	/**
	 * At (0,0), 中 has E to its right and A below, so it has only border tuples. At (0,2), 中 has an
	 * equal 中 at (0,3).
	 */
	static final Character[][] BORDER = {
			{'中', 'E', '中', '中'},
			{'A', 'B', 'C', 'D'},
			{'中', '中', 'F', '中'}};

	/**
	 * The rows have lengths 5, 6, 6 and 4. The matrix takes the widest row, and positions past a
	 * row's end have no node.
	 */
	static final Character[][] RAGGED = {
			{'中', 'E', '中', '中', '文'},
			{'A', 'B', '中', 'D', 'B', 'C'},
			{'中', '中', 'F', '中', 'A', 'A'},
			{'中', '中', 'F', '中'}};

	/** Borders of every node, through a MergeContainer (as TestNodeMerge) or directly (as TestBorderCalc). */
	static <T> NodeMatrix<T> borders(NodeMatrix<T> m, boolean inContainer) {
		// In direct mode the container stays empty, so the final run does nothing.
		MergeContainer container = new MergeContainer();
		for (int i = 0; i < m.getRows(); i++) {
			for (int j = 0; j < m.getCols(); j++) {
				BorderMapper<T> mapper = new BorderMapper<T>();
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("NODE_LOCATION", m);
				// X is the column and Y is the row, matching findNodeByRowsCols(Y, X).
				data.put("X", j);
				data.put("Y", i);
				mapper.setParameters(data);
				if (inContainer) {
					container.registerMapper(mapper);
				} else {
					mapper.myMapping();
				}
			}
		}
		container.run();
		return m;
	}

	/** TestAreaMerge's loop: level-1 cells, then turtles at 3, 6, ... until one cell. */
	static <T> List<Area<T>> mergeAll(T[][] arr, NodeMatrix<T> m, Class<T> type) {
		// Level 1 cuts one cell per position, and each cell starts with its own single-node areas.
		NodeSplit<T> split = new NodeSplit<T>(m);
		List<Cell<T>> cells = split.splitNode(split.makeupData(arr, 1, type), 1);
		for (Cell<T> cell : cells) {
			cell.setAreas(cell.toAreaList());
		}
		// Each pass builds a grid of the current cells, and turtles over that grid compute their
		// active areas at level x. The data is then recut into cells of side x, and the turtles
		// hand their areas to those cells. For the 4 x 6 RAGGED grid: level 1 has 24 cells, level
		// 3 has 4, and level 6, padded to 6 x 6, has 1, which ends the loop.
		int x = 3;
		while (cells.size() > 1) {
			GridMatrix<T> grid = new GridMatrix<T>(cells, split.getRows(), split.getCols());
			Cell<T>[][] cm = grid.toMatrix(cells, split.getRows(), split.getCols());
			GridSplit<T> gs = new GridSplit<T>(grid);
			gs.makeupArea(cm, 1);
			List<Turtle<T>> turtles = gs.splitGrid(cm);
			for (Turtle<T> t : turtles) {
				t.setActiveAreas(t.toAreaList(x));
			}
			cells = split.splitNode(split.makeupData(arr, x, type), x);
			for (Turtle<T> t : turtles) {
				t.toArea(cells);
			}
			x += 3;
		}
		// Only one cell remains, so its areas are every merged area of the matrix.
		return cells.get(0).getAreas();
	}

	/** "value:size" -> count, for comparing area lists. */
	static <T> Map<String, Integer> summary(List<Area<T>> areas) {
		// A TreeMap gives a stable order for comparison. The key reads the first child's value, so
		// every area must have at least one node.
		Map<String, Integer> r = new TreeMap<String, Integer>();
		for (Area<T> a : areas) {
			r.merge(a.getChilds().get(0).getData().getValue() + ":" + a.size(), 1, Integer::sum);
		}
		return r;
	}

	@Nested
	class Borders {
		@Test
		void differentNeighboursAreBorderTuplesEqualOnesAreNeighbours() {
			NodeMatrix<Character> m = borders(new NodeMatrix<Character>(BORDER, new CharacterMergeHandler(), Character.class), false);
			assertEquals(3, m.getRows());
			assertEquals(4, m.getCols());
			Node<Character> n00 = m.findNodeByRowsCols(0, 0);
			// Tuples are (column, row, value): E sits at row 0, column 1, and A at row 1, column
			// 0. No neighbour equals 中, so the neighbour list is empty.
			assertEquals(Set.of(new Tuple<Character>(1, 0, 'E'), new Tuple<Character>(0, 1, 'A')), n00.getTuples());
			assertTrue(n00.getNeighbors().isEmpty());
			Node<Character> n02 = m.findNodeByRowsCols(0, 2);
			assertEquals(List.of(m.findNodeByRowsCols(0, 3)), n02.getNeighbors());
			assertEquals(Set.of(new Tuple<Character>(1, 0, 'E'), new Tuple<Character>(2, 1, 'C')), n02.getTuples());
			assertEquals(0, n02.getData().getRow());
			assertEquals(2, n02.getData().getCol());
		}

		@Test
		void raggedRowsHaveNoNodesAndMappingTwiceChangesNothing() {
			NodeMatrix<Character> m = new NodeMatrix<Character>(RAGGED, new CharacterMergeHandler(), Character.class);
			borders(m, false);
			borders(m, true);
			// The grid has 6 columns from the widest row. (0,5) lies past row 0's length of 5, and
			// (3,4) past row 3's length of 4.
			assertEquals(6, m.getCols());
			assertNull(m.findNodeByRowsCols(0, 5));
			assertNull(m.findNodeByRowsCols(3, 4));
			// (1,2) has 中 above it, which makes one neighbour, and B, D and F as tuples. Mapping
			// twice leaves this unchanged, with no duplicates.
			assertEquals(Set.of(new Tuple<Character>(2, 2, 'F'), new Tuple<Character>(1, 1, 'B'), new Tuple<Character>(3, 1, 'D')),
					m.findNodeByRowsCols(1, 2).getTuples());
			assertEquals(1, m.findNodeByRowsCols(1, 2).getNeighbors().size());
		}
	}

	@Nested
	class Cells {
		@Test
		void makeupPadsToMultiplesAndSplitCutsBlocks() {
			NodeMatrix<Character> m = borders(new NodeMatrix<Character>(RAGGED, new CharacterMergeHandler(), Character.class), true);
			NodeSplit<Character> split = new NodeSplit<Character>(m);
			// Level 1 keeps the 4 x 6 size, and a position missing from the ragged input stays
			// null.
			Character[][] d1 = split.makeupData(RAGGED, 1, Character.class);
			assertEquals(4, d1.length);
			assertEquals(6, d1[0].length);
			assertNull(d1[0][5]);
			List<Cell<Character>> c1 = split.splitNode(d1, 1);
			// 4 x 6 = 24 one-position cells. Index 5 is (0,5), which has no node and therefore no
			// areas.
			assertEquals(24, c1.size());
			assertEquals(4, split.getRows());
			assertEquals(6, split.getCols());
			assertTrue(c1.get(5).getNodes().isEmpty());
			assertTrue(c1.get(5).toAreaList().isEmpty());
			List<Area<Character>> one = c1.get(0).toAreaList();
			assertEquals(1, one.size());
			assertEquals(1, one.get(0).size());

			// Level 3 pads the grid to 6 x 6, giving 2 x 2 = 4 cells. Cell 2 covers rows 3 to 5,
			// but only row 3 has nodes.
			List<Cell<Character>> c3 = split.splitNode(split.makeupData(RAGGED, 3, Character.class), 3);
			assertEquals(4, c3.size());
			assertEquals(9, c3.get(0).getNodes().size());
			assertEquals(3, c3.get(2).getNodes().size()); // row 3, cols 0..2
			// cell (0,0): 中 E 中 / A B 中 / 中 中 F -> 中{(0,2),(1,2)}, 中{(2,0),(2,1)} and five singles
			assertEquals(Map.of("中:2", 2, "中:1", 1, "E:1", 1, "A:1", 1, "B:1", 1, "F:1", 1), summary(c3.get(0).toAreaList()));
		}

		@Test
		void tresholdGrowsWithLevel() {
			assertEquals(1, Cell.getTreshold(1, 100));
			assertEquals(30, Cell.getTreshold(3, 10000));
		}
	}

	@Nested
	class Merging {
		@Test
		void equalNeighboursBecomeOneAreaEach() {
			NodeMatrix<Character> m = borders(new NodeMatrix<Character>(RAGGED, new CharacterMergeHandler(), Character.class), true);
			// The sizes in expected add up to 21, which is 5 + 6 + 6 + 4, every RAGGED node. No
			// node is lost or counted twice.
			List<Area<Character>> areas = mergeAll(RAGGED, m, Character.class);
			Map<String, Integer> expected = new TreeMap<String, Integer>(Map.ofEntries(
					Map.entry("中:1", 1), Map.entry("中:3", 1), Map.entry("中:4", 1), Map.entry("中:2", 1),
					Map.entry("E:1", 1), Map.entry("文:1", 1), Map.entry("A:1", 1), Map.entry("B:1", 2),
					Map.entry("D:1", 1), Map.entry("C:1", 1), Map.entry("F:2", 1), Map.entry("A:2", 1)));
			assertEquals(expected, summary(areas));
			assertEquals(13, areas.size());
			// The four-node 中 block fills rows 2 to 3 and columns 0 to 1, a 2 x 2 box.
			Area<Character> big = m.findNodeByRowsCols(2, 0).getArea();
			assertEquals(4, big.size());
			assertSame(big, m.findNodeByRowsCols(3, 1).getArea());
			assertEquals(2, big.getRows());
			assertEquals(2, big.getCols());
			// Each node's back-reference points to the area that lists it.
			for (Area<Character> a : areas) {
				for (Node<Character> n : a.getChilds()) {
					assertSame(a, n.getArea());
				}
			}
		}

		@Test
		void snakeAcrossCellsIsMergedWhole() {
			// The x cells join into one 23-node snake that winds through several cells. The two o
			// bars are separated by x rows and stay apart as 6 each, so 23 + 12 = 35.
			Character[][] arr = {
					{'x', 'x', 'x', 'x', 'x', 'x', 'x'},
					{'o', 'o', 'o', 'o', 'o', 'o', 'x'},
					{'x', 'x', 'x', 'x', 'x', 'x', 'x'},
					{'x', 'o', 'o', 'o', 'o', 'o', 'o'},
					{'x', 'x', 'x', 'x', 'x', 'x', 'x'}};
			NodeMatrix<Character> m = borders(new NodeMatrix<Character>(arr, new CharacterMergeHandler(), Character.class), true);
			assertEquals(Map.of("x:23", 1, "o:6", 2), summary(mergeAll(arr, m, Character.class)));
		}

		@Test
		void recognizerMergesGreyLevelsWithinThreshold() {
			Integer[][] img = new Integer[6][6];
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 6; j++) {
					// Background columns hold levels 10 to 15. The 2 x 3 block holds 202 or 203.
					// The expected result of two areas shows each range merging within the grey
					// threshold.
					img[i][j] = (i >= 2 && i <= 3 && j >= 2 && j <= 4) ? 200 + i : 10 + j; // 10..15 merge, 202/203 merge
				}
			}
			GridRecognizer<Integer> r = new GridRecognizer<Integer>() { };
			// The image is the first of three channels; the other two are null.
			List<Area<Integer>> areas = r.recognizeImage(new Integer[][][] {img, null, null}, new GreyscaleMergeHandler());
			assertEquals(2, areas.size());
			assertEquals(Set.of(30, 6), Set.of(areas.get(0).size(), areas.get(1).size()));
			List<List<Area<Integer>>> interim = r.getInterimAreas();
			// The first interim list has one area for each of the 36 pixels, and the last holds
			// the two final areas.
			assertEquals(36, interim.get(0).size());
			assertEquals(2, interim.get(interim.size() - 1).size());
			Area<Integer> square = ofSize(areas, 6);
			// Each of the block's 6 nodes lies on its edge. The envelope is the outside ring: 3
			// above, 3 below and 2 on each side, which is 10.
			assertEquals(6, square.getInnerEdge().size());
			assertEquals(10, square.getEnvelopeEdge().size());
			assertEquals(1, ((AreaImpl<Integer>) square).getNeighbors().size());
		}

		private Area<Integer> ofSize(List<Area<Integer>> areas, int size) {
			return areas.get(0).size() == size ? areas.get(0) : areas.get(1);
		}
	}

	@Nested
	class AreaOperations {
		/**
		 * 'a' is a 7-node C shape around the 2-node 'c', and 'b' is a 3-node column on the right.
		 */
		Character[][] arr = {
				{'a', 'a', 'a', 'b'},
				{'a', 'c', 'c', 'b'},
				{'a', 'a', 'a', 'b'}};

		List<Area<Character>> areas() {
			NodeMatrix<Character> m = borders(new NodeMatrix<Character>(arr, new CharacterMergeHandler(), Character.class), true);
			return new ArrayList<Area<Character>>(mergeAll(arr, m, Character.class));
		}

		Area<Character> of(List<Area<Character>> areas, char v) {
			return areas.stream().filter(a -> a.getChilds().get(0).getData().getValue() == v).findFirst().get();
		}

		@Test
		void backAreasAreThoseTouchingTheLargest() {
			List<Area<Character>> areas = areas();
			// The largest area is 'a', and the areas touching it are b and c. A null list returns
			// null.
			List<Area<Character>> back = new MergeAreas<Character>().getFinalArea(areas, arr, null);
			assertEquals(2, back.size());
			assertFalse(back.contains(of(areas, 'a')));
			assertNull(new MergeAreas<Character>().getFinalArea(null, arr, null));
		}

		@Test
		void sparsesMergeIntoTouchingTargets() {
			List<Area<Character>> areas = areas();
			Area<Character> a = of(areas, 'a'), b = of(areas, 'b'), c = of(areas, 'c');
			List<Area<Character>> sparses = new ArrayList<Area<Character>>(List.of(c));
			// c joins a, the largest target it touches, making 7 + 2 = 9. c is left empty, marked
			// -1, and removed from the sparse list.
			new MergeSparses<Character>().mergeNarrow(new ArrayList<Area<Character>>(List.of(a, b)), sparses);
			assertTrue(sparses.isEmpty());
			assertEquals(9, a.size()); // c touches a (7) and b (3): the largest wins
			assertEquals(-1, c.getVisited());
			assertEquals(0, c.size());

			List<Area<Character>> rest = new ArrayList<Area<Character>>(List.of(b));
			new MergeSparses<Character>().mergeMark(new ArrayList<Area<Character>>(), rest);
			assertEquals(List.of(b), rest); // no target: stays a sparse
		}

		@Test
		void splitContinuityAndNeighbourhood() {
			List<Area<Character>> areas = areas();
			Area<Character> a = of(areas, 'a'), b = of(areas, 'b'), c = of(areas, 'c');
			// a's bounding box is rows 0 to 2 by columns 0 to 2.
			assertEquals(3, a.getRows());
			assertEquals(3, a.getCols());
			assertTrue(a.isNeighborPossible(b));
			assertTrue(a.assertAreaContinuity(1));
			assertFalse(a.assertAreaContinuity(0));
			// Rows 0 and 1 hold 3 + 1 = 4 of a's nodes, and row 2 holds the other 3.
			List<Area<Character>> halves = a.splitArea(0, 1); // rows 0..2 in two bands: {0,1}, {2}
			assertEquals(List.of(4, 3), List.of(halves.get(0).size(), halves.get(1).size()));
			assertEquals(3, b.splitArea(0, 2).size()); // 4 bands asked, only 3 rows
			// c is one row by two columns, so its two pieces can only be its two single nodes.
			assertEquals(2, c.splitArea(1, 1).size());
			assertTrue(halves.get(1).assertAreaContinuity(2));
		}
	}
}
