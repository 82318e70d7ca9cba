package ai.calc.grid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import Jama.Matrix;
import ai.calc.similarity.CosineSimilarity;
import ai.calc.similarity.EuclideanSimilarity;
import ai.calc.similarity.JaccardSimilarity;
import ai.calc.tensor.WeightedCalc;
import ai.eigens.ImageWeightGraph;
import ai.tensor.Tensor2D;
import ai.utils.eigens.EigenUtils;
import ai.utils.format.FormatUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Checks the Euclidean, cosine and Jaccard similarities on the same six value pairs, given as
 * vectors, Jama matrices and ragged tensors. Every form must give the same number. It also checks
 * size-weighted expectation, weight learning and lookup in ImageWeightGraph, and the eigen and
 * format helpers.
 */
class EigenCalcTest {

	/** SimilarityDemo's data: the same pairs of values as vectors, 3x2 matrices and ragged tensors. */
	@Nested
	class SimilarityRules {
		final double[] arr1 = { 3, 5, 2, 4, 7, 0 }, arr2 = { 5, 9, 6, 8, 3, 4 };
		final Vector<Double> v1 = new Vector<>(Arrays.asList(3.0, 5.0, 2.0, 4.0, 7.0, 0.0));
		final Vector<Double> v2 = new Vector<>(Arrays.asList(5.0, 9.0, 6.0, 8.0, 3.0, 4.0));
		/**
		 * The tensors hold the same six values in rows of 2, 1 and 3, in a different order from
		 * the vectors. Pairs still line up position by position, so the results match.
		 */
		final Tensor2D t1 = new Tensor2D(), t2 = new Tensor2D();
		{
			t1.add(new Vector<>(Arrays.asList(5.0, 2.0)));
			t1.add(new Vector<>(Arrays.asList(3.0)));
			t1.add(new Vector<>(Arrays.asList(4.0, 7.0, 0.0)));
			t2.add(new Vector<>(Arrays.asList(9.0, 6.0)));
			t2.add(new Vector<>(Arrays.asList(5.0)));
			t2.add(new Vector<>(Arrays.asList(8.0, 3.0, 4.0)));
		}

		@Test
		void euclideanIsTheDistance() {
			// (3-5)^2+(5-9)^2+(2-6)^2+(4-8)^2+(7-3)^2+(0-4)^2 = 4+16+16+16+16+16 = 84
			EuclideanSimilarity s = new EuclideanSimilarity();
			assertEquals(Math.sqrt(84), s.computeSimilarity(v1, v2), 1e-12);
			// Jama's Matrix(double[], int) packs the array by columns into 3 rows, so column 0 is
			// 3, 5, 2 and column 1 is 4, 7, 0.
			assertEquals(Math.sqrt(84), s.computeSimilarity(new Matrix(arr1, 3), new Matrix(arr2, 3)), 1e-12);
			assertEquals(Math.sqrt(84), s.computeSimilarity(t1, t2), 1e-12);
		}

		@Test
		void cosineIsDotOverNorms() {
			// dot 15+45+12+32+21+0 = 125; |v1|^2 = 103, |v2|^2 = 231
			double expected = 125 / Math.sqrt(103 * 231.0);
			CosineSimilarity s = new CosineSimilarity();
			assertEquals(expected, s.computeSimilarity(v1, v2), 1e-12);
			assertEquals(expected, s.computeSimilarity(new Matrix(arr1, 3), new Matrix(arr2, 3)), 1e-12);
			assertEquals(expected, s.computeSimilarity(t1, t2), 1e-12);
		}

		@Test
		void jaccardIsSharedOverAllValues() {
			// {0,2,3,4,5,7} and {3,4,5,6,8,9}: shared {3,4,5}, all 9 values
			JaccardSimilarity s = new JaccardSimilarity();
			// The values are compared as sets, so order and shape do not matter.
			assertEquals(3 / 9.0, s.computeSimilarity(v1, v2), 1e-12);
			assertEquals(3 / 9.0, s.computeSimilarity(new Matrix(arr1, 3), new Matrix(arr2, 3)), 1e-12);
			assertEquals(3 / 9.0, s.computeSimilarity(t1, t2), 1e-12);
		}
	}

	@Nested
	class Scoring {
		@Test
		void weightedByAreaSize() {
			// Areas of size 2 and 6 weight the scores 0.5 and 1.0: (1 + 6) / 8 = 0.875.
			assertEquals((2 * 0.5 + 6 * 1.0) / 8, new WeightedCalc().calcExpect(new double[] { 2, 6 }, new double[] { 0.5, 1.0 }, 4), 1e-12);
		}

		@Test
		void weightsAreLearnedAndCollectedWithinShift() {
			ImageWeightGraph wg = new ImageWeightGraph();
			Map<String, Double[]> map = new HashMap<>();
			wg.distributeWeight(new int[] { 10, 20 }, 1.0, map);
			// The same second value with weight -1 next to the first key, so the two can cancel
			// when collected.
			wg.distributeWeight(new int[] { 11, 20 }, -1.0, map);
			wg.distributeWeight(new int[] { 30, 20 }, 1.0, map);
			// With shift 1, {10, 21} lies within 1 of both {10, 20} and {11, 20}, so +1 and -1 sum
			// to 0. {30, 20} finds only its own +1, and {50, 50} finds nothing.
			assertEquals(0.0, wg.collectWeight(new int[] { 10, 21 }, map, 1), 1e-12);
			assertEquals(1.0, wg.collectWeight(new int[] { 30, 20 }, map, 1), 1e-12);
			assertEquals(0.0, wg.collectWeight(new int[] { 50, 50 }, map, 1), 1e-12);
		}

		@Test
		void eigenHelpers() {
			// Any value above 4096 is cut down to 4096, and smaller values stay as they are.
			assertArrayEquals(new int[] { 5, 4096 }, EigenUtils.trimValues(new int[] { 5, 9000 }, 4096));
			Double[] v = { 1.5, -2.0 };
			assertArrayEquals(v, EigenUtils.string2Double(EigenUtils.toString(v)));
			// Entries are added pairwise: 1.5 + 1.0 = 2.5 and -2.0 + 3.0 = 1.0.
			assertArrayEquals(new Double[] { 2.5, 1.0 }, EigenUtils.mergeValue(v, new Double[] { 1.0, 3.0 }));
			assertEquals("45.60", FormatUtils.doubleToString(45.6, 2));
		}
	}
}
