/*
 * Fills a 10x15 and a 15x10 CRS sparse matrix with five random entries each, runs la4j transpose,
 * add, subtract and multiply calls, and prints the density of the first matrix.
 */
package ai.test.graph;

import java.util.Random;

import org.la4j.matrix.sparse.CRSMatrix;

public class La4jSparseMatrixDemo {
	private static Random rand = new Random();
	public static void main(String[] args) {
		CRSMatrix matrix = CRSMatrix.zero(10,15);
		CRSMatrix matrix1 = CRSMatrix.zero(15,10);

		for(int i=0;i<5;i++){
			// Random positions may repeat and overwrite, so each matrix ends with at most five
			// non-zeros.
			matrix.set(rand.nextInt(10), rand.nextInt(15), rand.nextDouble());
		}
		for(int i=0;i<5;i++){
			matrix1.set(rand.nextInt(15), rand.nextInt(10), rand.nextDouble());
		}

		matrix.transpose();

		matrix.add(matrix1.transpose());

		matrix.subtract(matrix1.transpose());

		matrix.multiply(matrix1);

		matrix.multiply(10.0);

		System.out.println("矩阵m1的紧凑性（非零元素与全部元素的比值）："+matrix.density());
	}
}
