package ai.optimizer;

/**
 * The objective an optimizer maximizes.
 */
public interface Function {
	double callback(double[] params);
}
