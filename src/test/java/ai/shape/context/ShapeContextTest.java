package ai.shape.context;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import Jama.Matrix;
import org.junit.jupiter.api.Test;

/**
 * Log-polar bins, χ² cost and the thin plate spline of the shape context matching.
 */
class ShapeContextTest {

	@Test
	void pointsFallInTheirLogPolarBinsAndOutliersInNone() {
		// distance bins: below 1/8, then between the edges 1/8, 1/4, 1/2, 1, 2 mean distances; 12 angle bins of 30°
		double[][] points = { { 0, 0 }, { 1.5, 0 }, { -0.05, 0.05 }, { 5, 5 } };
		ShapeContext sc = new ShapeContext();
		double[][] h = sc.compute(points, 1.0, new int[] { 0, 0, 0, 1 });
		assertEquals(1.0, sc.getMean_dist());
		assertEquals(60, h[0].length);
		// (1.5, 0) seen from (0, 0): distance bin 4, angle bin 0
		assertEquals(1, h[0][4 * 12 + 0]);
		// (-0.05, 0.05): nearer than 1/8, at 135°
		assertEquals(1, h[0][0 * 12 + 4]);
		assertEquals(2, sum(h[0]));
		// the outlier (5, 5) counts nowhere, but gets its own histogram (everything farther than 2)
		assertEquals(0, sum(h[3]));
		// negative scale: the mean distance of the inlier pairs (self pairs included)
		sc.compute(points, -1, new int[] { 0, 0, 1, 1 });
		assertEquals(0.75, sc.getMean_dist(), 1e-12);
	}

	private static double sum(double[] h) {
		double s = 0;
		for (double v : h) {
			s += v;
		}
		return s;
	}

	@Test
	void chiSquareCostOfNormalisedHistograms() {
		double[][] cost = new HistCost().compute(new double[][] { { 1, 1, 0 }, { 2, 0, 0 } },
				new double[][] { { 3, 3, 0 }, { 0, 0, 4 } });
		assertEquals(0, cost[0][0], 1e-9);
		assertEquals(1, cost[0][1], 1e-9);
		// (1 - ½)²/(3/2) + (½)²/(½), halved
		assertEquals(1.0 / 3, cost[1][0], 1e-9);
	}

	@Test
	void thinPlateSplineInterpolatesAndKeepsAffineMaps() {
		double[][] X = { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 }, { 0.5, 0.3 } };
		double[][] Y = { { 0, 0 }, { 1.2, 0.1 }, { -0.1, 1 }, { 1, 1.3 }, { 0.6, 0.2 } };
		ThinPlateSpline tps = new ThinPlateSpline();
		double[][] ct = new Matrix(tps.tps(X, Y, 0)).transpose().getArray();
		assertEquals(8, ct[0].length);
		double[][] Z = tps.transform(X, ct[0], ct[1]);
		for (int i = 0; i < X.length; i++) {
			assertArrayEquals(Y[i], Z[i], 1e-9);
		}
		assertEquals(0, tps.getErrorRate(), 1e-9);
		// an affine target is met exactly whatever the smoothing, also between the control points
		double[][] A = new double[X.length][];
		for (int i = 0; i < X.length; i++) {
			A[i] = affine(X[i]);
		}
		ct = new Matrix(tps.tps(X, A, 10)).transpose().getArray();
		assertArrayEquals(affine(new double[] { 3, -2 }), tps.transform(new double[][] { { 3, -2 } }, ct[0], ct[1])[0], 1e-9);
	}

	private static double[] affine(double[] p) {
		return new double[] { 2 * p[0] - p[1] + 3, 0.5 * p[0] + p[1] - 1 };
	}
}
