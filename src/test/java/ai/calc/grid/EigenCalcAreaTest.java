/*
 * Builds two areas, A and B, from a fixed 4 x 6 grey image once, and uses them across the tests.
 * It checks the areas' neighbours, contours and edge chains, and the raw and unified eigens per
 * kind. It also checks similarity scores against hand-made weight maps and the diagnosis returned
 * when no stored map exists.
 */
package ai.calc.grid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ai.eigens.ImageWeightGraph;
import ai.eigens.ModelSVMGraph;
import ai.graph.Area;
import ai.graph.Node;
import ai.grid.handler.GreyscaleMergeHandler;
import ai.grid.impl.AreaImpl;
import ai.grid.matrix.NodeMatrix;
import ai.service.imp.ImageDiagnoser;
import ai.utils.Pair;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A 4 x 6 grey image: A = columns 0-1 (a 4 x 2 upright bar, grey 20), B = columns 2-5 (a 4 x 4 square,
 * grey 200). A: contour (π/2, 1), B: (0, 1).
 */
class EigenCalcAreaTest {

	static final Area<Integer> A, B;
	static {
		Integer[][] img = new Integer[4][6];
		for (Integer[] row : img) {
			Arrays.fill(row, 0, 2, 20);
			Arrays.fill(row, 2, 6, 200);
		}
		// Both areas take their nodes from this one matrix, so the nodes they share on the
		// boundary are the same objects.
		NodeMatrix<Integer> m = new NodeMatrix<Integer>(img, new GreyscaleMergeHandler(), Integer.class);
		A = rect(m, 0, 2);
		B = rect(m, 2, 6);
	}

	/**
	 * Gathers the nodes of all 4 rows for the columns from fromCol up to, but not including,
	 * toCol.
	 */
	static Area<Integer> rect(NodeMatrix<Integer> m, int fromCol, int toCol) {
		List<Node<Integer>> nodes = new ArrayList<Node<Integer>>();
		for (int i = 0; i < 4; i++) {
			for (int j = fromCol; j < toCol; j++) {
				nodes.add(m.findNodeByRowsCols(i, j));
			}
		}
		return new AreaImpl<Integer>(nodes);
	}

	@Test
	void areaMembers() {
		// B is A's only neighbour at depth 1 and at depth 2.
		assertEquals(List.of(B), A.getNeighbors(1));
		assertEquals(List.of(B), A.getNeighbors(2));
		Pair<Double, Double> ca = A.getContour(), cb = B.getContour();
		assertEquals(Math.PI / 2, ca.getPA(), 1e-9);
		assertEquals(1.0, ca.getPB(), 1e-9);
		assertEquals(0.0, cb.getPA(), 1e-9);
		assertEquals(1.0, cb.getPB(), 1e-9);
		// A's inner edge is all its 8 points, walked as one chain
		Map<List<Node<Integer>>, List<double[]>> seq = A.getSequence();
		assertEquals(1, seq.size());
		assertEquals(8, seq.keySet().iterator().next().size());
	}

	@Test
	void eigens() {
		EigenCalc ec = new EigenCalc();
		// area: |20 - 200| + 255 * |8 - 16| / 16 = 307.5 -> ID 308
		assertArrayEquals(new double[] { 307.5 }, ec.getRawEigens(A, 1, 0)[0], 1e-9);
		assertArrayEquals(new int[] { 308 }, ec.getUnifyEigens(A, 1, 0)[0]);
		// strip seen from B: {4 B points, 4 A points, mean 200, mean 20}; unified: each at 8192, trimmed to 4096
		assertArrayEquals(new double[] { 4, 4, 200, 20 }, ec.getRawEigens(A, 1, 1)[0], 1e-9);
		assertArrayEquals(new int[] { 4096, 4096, 4096, 4096 }, ec.getUnifyEigens(A, 1, 1)[0]);
		// structure: (π/2 · 360/π, 360) vs (0, 360) -> 180
		assertArrayEquals(new double[] { 180 }, ec.getRawEigens(A, 1, 2)[0], 1e-9);
		assertArrayEquals(new int[] { 180 }, ec.getUnifyEigens(A, 1, 2)[0]);
		// Kind 3 gives null, where kinds 0 to 2 give arrays.
		assertNull(ec.getUnifyEigens(A, 1, 3));
		// an area with no neighbours
		Integer[][] one = { { 5, 5 } };
		Area<Integer> lone = rect1(new NodeMatrix<Integer>(one, new GreyscaleMergeHandler(), Integer.class));
		// A lone area has no neighbour to compare with, so both the raw and the unified eigens are
		// null.
		assertNull(ec.getRawEigens(lone, 1, 0));
		assertNull(ec.getUnifyEigens(lone, 1, 2));
	}

	/**
	 * A two-node area made from the only row of a 1 x 2 image.
	 */
	static Area<Integer> rect1(NodeMatrix<Integer> m) {
		return new AreaImpl<Integer>(new ArrayList<Node<Integer>>(List.of(m.findNodeByRowsCols(0, 0), m.findNodeByRowsCols(0, 1))));
	}

	@Test
	void similarities() {
		Map<String, Double[]> map = new LinkedHashMap<String, Double[]>();
		// Each key is a unified eigen written as text, and each value is a pair of weights whose
		// quotient gives the score, for example 3 / 2 = 1.5.
		map.put("181", new Double[] { 3.0, 2.0 });
		map.put("308", new Double[] { 1.0, 4.0 });
		ImageWeightGraph wg = new ImageWeightGraph();
		// structure kind (weight 1): [180] is within 1 of "181": 3/2
		Pair<Double, Integer> p = SimilarityCalc.calcUnify(A, 2, map, wg);
		assertEquals(1.5, p.getPA(), 1e-9);
		assertEquals(1, p.getPB());
		// area kind (weight 3): [308] matches "308": 3 * 1/4
		p = SimilarityCalc.calcUnify(A, 0, map, wg);
		assertEquals(0.75, p.getPA(), 1e-9);
		assertEquals(3, p.getPB());
		// raw kind with an empty map is left out
		p = SimilarityCalc.calcRaw(A, 1, new LinkedHashMap<String, Double[]>(), new ModelSVMGraph());
		assertEquals(0.0, p.getPA(), 1e-9);
		assertEquals(0, p.getPB());
		// The result is the first array's weighted mean of the second array's values: (2·0.3 +
		// 4·0.6 + 6·0.9) / 12 = 8.4 / 12 = 0.7. With a single value, 5·0.4 / 5 = 0.4.
		assertEquals(0.7, SimilarityCalc.calcSimilarity(new double[] { 2, 4, 6 }, new double[] { 0.3, 0.6, 0.9 }), 1e-9);
		assertEquals(0.4, SimilarityCalc.calcSimilarity(new double[] { 5 }, new double[] { 0.4 }), 1e-9);
	}

	@Test
	void diagnoseWithoutModel() {
		// Skipped when a stored map for kind 0 exists, because the expected UNKNOW result holds
		// only with no map.
		assumeFalse(new File(ImageWeightGraph.mapFile(0)).exists(), "a stored area map exists");
		assertEquals("UNKNOW,PERCENTAGE:0.00%", ImageDiagnoser.diagnose(List.of(A, B)));
		assertEquals("UNKNOW", ImageDiagnoser.unknown());
	}
}
