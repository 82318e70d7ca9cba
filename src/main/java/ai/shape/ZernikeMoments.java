package ai.shape;

import java.util.ArrayList;
import java.util.List;

/**
 * Zernike moments of a point set (e.g. the points of a contour). The points are moved to their
 * centroid and scaled into the unit disc by the farthest one, so the moduli do not change when the
 * shape is moved, scaled or rotated.
 */
public class ZernikeMoments {

	/**
	 * Z(p, q) = (p + 1) / π · mean over the points of R(p, q)(ρ)·e^(-iqθ), for p = 0..order and
	 * q = p mod 2, p mod 2 + 2, ..., p, in that order: Z00, Z11, Z20, Z22, Z31, Z33, Z40, ...
	 * @param n the number of points taken from x and y
	 */
	public static ComplexNumber[] getZernikeMoments(int order, double[] x, double[] y, int n) {
		double cx = 0, cy = 0;
		for (int i = 0; i < n; i++) {
			cx += x[i] / n;
			cy += y[i] / n;
		}
		double[] rho = new double[n], theta = new double[n];
		double max = 0;
		for (int i = 0; i < n; i++) {
			rho[i] = Math.hypot(x[i] - cx, y[i] - cy);
			theta[i] = Math.atan2(y[i] - cy, x[i] - cx);
			max = Math.max(max, rho[i]);
		}
		List<ComplexNumber> moments = new ArrayList<ComplexNumber>();
		for (int p = 0; p <= order; p++) {
			for (int q = p % 2; q <= p; q += 2) {
				double re = 0, im = 0;
				for (int i = 0; i < n; i++) {
					double r = radial(p, q, max == 0 ? 0 : rho[i] / max);
					re += r * Math.cos(q * theta[i]);
					im -= r * Math.sin(q * theta[i]);
				}
				double f = (p + 1) / Math.PI / n;
				moments.add(new ComplexNumber(re * f, im * f));
			}
		}
		return moments.toArray(new ComplexNumber[0]);
	}

	// R(p, q)(ρ) = Σ s=0..(p-q)/2 of (-1)^s (p-s)! / (s! ((p+q)/2-s)! ((p-q)/2-s)!) ρ^(p-2s)
	private static double radial(int p, int q, double rho) {
		double sum = 0;
		for (int s = 0; s <= (p - q) / 2; s++) {
			double c = factorial(p - s) / (factorial(s) * factorial((p + q) / 2 - s) * factorial((p - q) / 2 - s));
			sum += (s % 2 == 0 ? c : -c) * Math.pow(rho, p - 2 * s);
		}
		return sum;
	}

	private static double factorial(int k) {
		double f = 1;
		for (int i = 2; i <= k; i++) {
			f *= i;
		}
		return f;
	}
}
