/*
 * Checks that the moduli of Zernike moments computed by ZernikeMoments are unchanged when a closed
 * curve is rotated, scaled and shifted. Also checks Pearson's correlation from CorrelateCoeff on
 * four hand-worked pairs.
 */
package ai.shape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Zernike moduli do not change with position, size and turn; Pearson's r.
 */
class ShapeTest {

	@Test
	void zernikeModuliAreInvariantToMoveScaleAndTurn() {
		int n = 30;
		double[] x = new double[n], y = new double[n], x2 = new double[n], y2 = new double[n];
		double a = Math.toRadians(40);
		for (int i = 0; i < n; i++) {
			double t = 2 * Math.PI * i / n;
			// An elongated closed curve sampled at 30 points.
			x[i] = 3 * Math.cos(t) + Math.cos(3 * t);
			y[i] = Math.sin(t);
			// Rotates by 40°, scales by 2.5 and shifts by (7, -4).
			x2[i] = 2.5 * (x[i] * Math.cos(a) - y[i] * Math.sin(a)) + 7;
			y2[i] = 2.5 * (x[i] * Math.sin(a) + y[i] * Math.cos(a)) - 4;
		}
		ComplexNumber[] m = ZernikeMoments.getZernikeMoments(20, x, y, n);
		ComplexNumber[] m2 = ZernikeMoments.getZernikeMoments(20, x2, y2, n);
		// orders 0..20 with q = p mod 2 .. p by 2
		assertEquals(121, m.length);
		assertEquals(1 / Math.PI, ComplexNumber.Abs(m[0]), 1e-12);
		for (int k = 0; k < m.length; k++) {
			assertEquals(ComplexNumber.Abs(m[k]), ComplexNumber.Abs(m2[k]), 1e-9);
		}
		// Z11 of centred points is 0; the elongated shape has a clear Z22
		assertEquals(0, ComplexNumber.Abs(m[1]), 1e-12);
		// With moments ordered (0,0), (1,1), (2,0), (2,2), index 3 is Z22.
		assertTrue(ComplexNumber.Abs(m[3]) > 0.1);
	}

	@Test
	void pearsonCorrelation() {
		double[] a = { 1, 2, 3, 4 };
		assertEquals(1, CorrelateCoeff.getPearsonCorrelation(a, new double[] { 3, 5, 7, 9 }), 1e-12);
		assertEquals(-1, CorrelateCoeff.getPearsonCorrelation(a, new double[] { 4, 3, 2, 1 }), 1e-12);
		// A constant series is expected to give 0.
		assertEquals(0, CorrelateCoeff.getPearsonCorrelation(a, new double[] { 2, 2, 2, 2 }), 1e-12);
		// For {1,3,2,4}, the deviations from the means are (-1.5, -0.5, 0.5, 1.5) and (-1.5, 0.5,
		// -0.5, 1.5). That gives 4 / √(5·5) = 0.8.
		assertEquals(0.8, CorrelateCoeff.getPearsonCorrelation(a, new double[] { 1, 3, 2, 4 }), 1e-12);
	}
}
