/*
 * Checks that BayesianOptimization, seeded with the single observation x = 0.9, y = -(0.9 - 0.3)²
 * = -0.36, and a uniform sampler over [0, 1] fixed by seed 7, proposes each of twelve points
 * inside [0, 1]. It also checks that the best point found lies within 0.05 of 0.3, where -(x -
 * 0.3)² is largest.
 */
package ai.optimizer.bo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.optimizer.SampleMethod;

import java.util.Random;

import org.junit.jupiter.api.Test;

class BayesianOptimizationTest {

	@Test
	void guessesInsideTheBoundsAndClimbsToTheMaximum() {
		Random random = new Random(7);
		SampleMethod uniform = new SampleMethod() {
			public double[] callback() {
				return new double[] { random.nextDouble() };
			}

			public double[][] callback(int n) {
				double[][] xs = new double[n][];
				for (int i = 0; i < n; i++) xs[i] = callback();
				return xs;
			}
		};
		BayesianOptimization bo = new BayesianOptimization(new double[][] { { 0.9 } }, new double[] { -0.36 }, uniform,
				x -> -(x[0] - 0.3) * (x[0] - 0.3));
		for (int step = 0; step < 12; step++) {
			double x = bo.optimizeOneStep()[0];
			assertTrue(x >= 0 && x <= 1, "step " + step + ": " + x);
		}
		double best = bo.exportBest()[0];
		assertTrue(Math.abs(best - 0.3) < 0.05, "best " + best);
	}
}
