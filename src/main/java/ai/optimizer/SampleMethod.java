package ai.optimizer;

/**
 * Draws points from the search space of an optimizer.
 */
public interface SampleMethod {
	double[] callback();

	double[][] callback(int n);
}
