package ai.similarity;

import Jama.Matrix;
import ai.tensor.Tensor2D;

import java.util.Vector;

/**
 * A similarity measure of two vectors of the same data held as a Vector, a Jama Matrix (its values
 * column by column) or a ragged Tensor2D (its values row by row); values are paired by position.
 */
public interface ISimilarity<T> {

	double computeSimilarity(Vector<T> v1, Vector<T> v2);

	double computeSimilarity(Matrix m1, Matrix m2);

	double computeSimilarity(Tensor2D t1, Tensor2D t2);
}
