/*
 * Wraps an array of feature values, stored and returned without copying.
 */
package ai.eigens;

/**
 * A feature vector.
 */
public class EigenVector {

	protected double[] values;

	public EigenVector(double[] values) {
		this.values = values;
	}

	public double[] gets() {
		return values;
	}
}
