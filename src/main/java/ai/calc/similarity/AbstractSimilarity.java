/*
 * Each overload flattens both inputs to double arrays and hands the pair to compute, which
 * subclasses implement.
 */
package ai.calc.similarity;

import Jama.Matrix;
import ai.similarity.ISimilarity;
import ai.tensor.Tensor2D;

import java.util.Vector;

/**
 * Turns every form into two arrays paired by position and leaves the measure to compute.
 */
public abstract class AbstractSimilarity implements ISimilarity<Double> {

	protected abstract double compute(double[] a, double[] b);

	@Override
	public double computeSimilarity(Vector<Double> v1, Vector<Double> v2) {
		return compute(toArray(v1), toArray(v2));
	}

	@Override
	public double computeSimilarity(Matrix m1, Matrix m2) {
		// Jama packs the values column by column, so two matrices of the same shape line up
		// element by element.
		return compute(m1.getColumnPackedCopy(), m2.getColumnPackedCopy());
	}

	@Override
	public double computeSimilarity(Tensor2D t1, Tensor2D t2) {
		return compute(t1.flatten(), t2.flatten());
	}

	private static double[] toArray(Vector<Double> v) {
		double[] result = new double[v.size()];
		for (int k = 0; k < result.length; k++) {
			// A null element makes the unboxing throw a NullPointerException.
			result[k] = v.get(k);
		}
		return result;
	}
}
