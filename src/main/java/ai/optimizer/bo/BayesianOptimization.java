package ai.optimizer.bo;

import ai.optimizer.Function;
import ai.optimizer.SampleMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.RealVector;

/**
 * Bayesian optimization, maximizing: a Gaussian process (squared-exponential kernel over the points
 * scaled to the unit cube, standardized values) models the objective from the points seen so far, and
 * the next point is the candidate of the sample method with the largest expected improvement.
 */
public class BayesianOptimization {
	private static final int CANDIDATES = 1000;
	private static final int MAX_POINTS = 100;
	/** Squared length scale of the kernel per dimension of the unit cube. */
	private static final double LENGTH2 = 0.1;
	private static final double NOISE = 1e-6;
	private static final double XI = 0.01;
	private static final NormalDistribution normal = new NormalDistribution();

	private final List<double[]> xs = new ArrayList<double[]>();
	private final List<Double> ys = new ArrayList<Double>();
	private final SampleMethod sampler;
	private final Function function;
	private double lastImprovement = Double.MAX_VALUE;

	/** The prior points and their values; function is needed by optimizeOneStep alone. */
	public BayesianOptimization(double[][] priorX, double[] priorY, SampleMethod sampler, Function function) {
		this.sampler = sampler;
		this.function = function;
		for (int i = 0; i < priorX.length; i++) {
			update(priorX[i], priorY[i]);
		}
	}

	public void update(double[] x, double y) {
		xs.add(x.clone());
		ys.add(y);
	}

	/** True once the last guess expected almost no improvement or MAX_POINTS points are known. */
	public boolean terminate() {
		return lastImprovement < 1e-6 || xs.size() >= MAX_POINTS;
	}

	/** Guesses a point, evaluates the objective there and adds it. */
	public double[] optimizeOneStep() {
		double[] x = guess();
		update(x, function.callback(x));
		return x;
	}

	/** The known point of the largest value; null when none is known. */
	public double[] exportBest() {
		int best = -1;
		for (int i = 0; i < ys.size(); i++) {
			if (best < 0 || ys.get(i) > ys.get(best)) best = i;
		}
		return best < 0 ? null : xs.get(best).clone();
	}

	/** The candidate of the largest expected improvement over the best value known; a sample when none is known. */
	public double[] guess() {
		if (xs.isEmpty()) return sampler.callback();
		double[][] candidates = sampler.callback(CANDIDATES);
		int n = xs.size(), d = candidates[0].length;
		double[] lo = candidates[0].clone(), hi = candidates[0].clone();
		List<double[]> all = new ArrayList<double[]>(xs);
		all.addAll(Arrays.asList(candidates));
		for (double[] x : all) {
			for (int j = 0; j < d; j++) {
				lo[j] = Math.min(lo[j], x[j]);
				hi[j] = Math.max(hi[j], x[j]);
			}
		}
		double mean = 0, sd = 0, best = Double.NEGATIVE_INFINITY;
		for (double y : ys) mean += y / n;
		for (double y : ys) sd += (y - mean) * (y - mean) / n;
		sd = sd > 0 ? Math.sqrt(sd) : 1;
		RealVector y = new ArrayRealVector(n);
		double[][] k = new double[n][n];
		for (int i = 0; i < n; i++) {
			y.setEntry(i, (ys.get(i) - mean) / sd);
			best = Math.max(best, y.getEntry(i));
			for (int j = 0; j < n; j++) {
				k[i][j] = kernel(xs.get(i), xs.get(j), lo, hi) + (i == j ? NOISE : 0);
			}
		}
		DecompositionSolver solver = new CholeskyDecomposition(new Array2DRowRealMatrix(k, false)).getSolver();
		RealVector alpha = solver.solve(y);
		double[] guess = null;
		double maxImprovement = -1;
		for (double[] c : candidates) {
			RealVector kc = new ArrayRealVector(n);
			for (int i = 0; i < n; i++) {
				kc.setEntry(i, kernel(c, xs.get(i), lo, hi));
			}
			double mu = kc.dotProduct(alpha);
			double sigma = Math.sqrt(Math.max(1 - kc.dotProduct(solver.solve(kc)), 1e-12));
			double z = (mu - best - XI) / sigma;
			double improvement = (mu - best - XI) * normal.cumulativeProbability(z) + sigma * normal.density(z);
			if (improvement > maxImprovement) {
				maxImprovement = improvement;
				guess = c;
			}
		}
		lastImprovement = maxImprovement;
		return guess;
	}

	private static double kernel(double[] a, double[] b, double[] lo, double[] hi) {
		double dist = 0;
		for (int j = 0; j < a.length; j++) {
			double range = hi[j] > lo[j] ? hi[j] - lo[j] : 1;
			dist += (a[j] - b[j]) * (a[j] - b[j]) / (range * range);
		}
		return Math.exp(-dist / (2 * LENGTH2 * a.length));
	}
}
