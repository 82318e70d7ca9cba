package ai.shape.context;

import Jama.Matrix;

/**
 * Regularised thin plate spline warp: f(p) = a0 + ax·x + ay·y + Σi wi·U(|p - Xi|), U(r) = r²·log r²,
 * fitted so that f(Xi) comes near Yi, with lambda weighing smoothness against fit.
 */
public class ThinPlateSpline {

	private double[][] control;

	private double errorRate;

	/**
	 * @return n + 3 rows (w1..wn, a0, ax, ay) of two columns: the coefficients of the x and of the y map
	 */
	public double[][] tps(double[][] X, double[][] Y, double lambda) {
		int n = X.length;
		double[][] L = new double[n + 3][n + 3];
		double[][] V = new double[n + 3][2];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				L[i][j] = u(X[i], X[j]) + (i == j ? lambda : 0);
			}
			double[] p = { 1, X[i][0], X[i][1] };
			for (int k = 0; k < 3; k++) {
				L[i][n + k] = p[k];
				L[n + k][i] = p[k];
			}
			V[i][0] = Y[i][0];
			V[i][1] = Y[i][1];
		}
		double[][] c = new Matrix(L).solve(new Matrix(V)).getArray();
		control = X;
		double[][] ct = new Matrix(c).transpose().getArray();
		double[][] fitted = transform(X, ct[0], ct[1]);
		errorRate = 0;
		for (int i = 0; i < n; i++) {
			errorRate += Math.hypot(fitted[i][0] - Y[i][0], fitted[i][1] - Y[i][1]) / n;
		}
		return c;
	}

	/** The mean distance between the warped control points of the last tps and their targets. */
	public double getErrorRate() {
		return errorRate;
	}

	/** Warps the points with the coefficients cx, cy of the control points of the last tps. */
	public double[][] transform(double[][] points, double[] cx, double[] cy) {
		int n = control.length;
		double[][] result = new double[points.length][2];
		for (int k = 0; k < points.length; k++) {
			double[] p = points[k];
			double fx = cx[n] + cx[n + 1] * p[0] + cx[n + 2] * p[1];
			double fy = cy[n] + cy[n + 1] * p[0] + cy[n + 2] * p[1];
			for (int i = 0; i < n; i++) {
				double u = u(p, control[i]);
				fx += cx[i] * u;
				fy += cy[i] * u;
			}
			result[k][0] = fx;
			result[k][1] = fy;
		}
		return result;
	}

	private static double u(double[] a, double[] b) {
		double r2 = (a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]);
		return r2 == 0 ? 0 : r2 * Math.log(r2);
	}
}
