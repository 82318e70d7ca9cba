/*
 * Demonstrates UJMP sparse matrices. Two random matrices, 5x10 and 10x5 with five entries each,
 * are printed along with their transpose, sum, difference, product and scalar multiple. A
 * sub-block and the first row are then printed with the coordinates they list.
 */
package ai.test.graph;

import org.ujmp.core.Matrix;
import org.ujmp.core.SparseMatrix;
import org.ujmp.core.calculation.Calculation;
import org.ujmp.core.util.MathUtil;

public class UJMPSparseMatrixDemo {
	public static void main(String[] args) {
		SparseMatrix matrix = SparseMatrix.Factory.zeros(5,10);
		SparseMatrix matrix1 = SparseMatrix.Factory.zeros(10, 5);

		for(int i=0;i<5;i++){
			// The value comes first, then the {row, column} coordinate; repeated positions
			// overwrite, so each matrix holds at most five entries.
			matrix.setAsDouble(MathUtil.nextDouble(-1, 1),
			new long[]{MathUtil.nextInteger(0, 5),MathUtil.nextInteger(0, 10)});
		}
		System.out.println("矩阵 m1:\n"+matrix);
		for(int i=0;i<5;i++){
			matrix1.setAsDouble(MathUtil.nextDouble(-1, 1),
			new long[]{MathUtil.nextInteger(0, 10),MathUtil.nextInteger(0, 5)});
		}
		System.out.println("矩阵 m2:\n"+matrix1);

			System.out.println("矩阵转置：\n"+matrix.transpose());

			// matrix1 is transposed to 5x10 so the shapes match for plus and minus.
			System.out.println("矩阵相加：\n"+matrix.plus(matrix1.transpose()));

			System.out.println("矩阵相减：\n"+matrix.minus(matrix1.transpose()));

			// A 5x10 matrix times a 10x5 matrix gives a 5x5 product.
			System.out.println("矩阵相乘：\n"+matrix.mtimes(matrix1));

			System.out.println("矩阵乘以常数：\n"+matrix.times(10.0));

		System.out.println("Full M1");
		System.out.println(matrix);
		System.out.println("Sub Matrix");
		// Ret.NEW returns the selected rows and columns as a new matrix, which is then copied into
		// a SparseMatrix before its coordinates are listed.
		Matrix subM1 = matrix.select(Calculation.Ret.NEW, "0:2;0:2");
		subM1 = SparseMatrix.Factory.copyFromMatrix(subM1);
		System.out.println(subM1);
		System.out.println("Slice Coordinates");
		for (long[] c : subM1.availableCoordinates()) {
			System.out.println("Coordinate:");
			// Each coordinate prints as its row and then its column, one per line.
			for (long l : c) {
				System.out.println(l);
			}
		}

		System.out.println("Row Coordinates");
		Matrix row = matrix.getRowList().get(0);
		// an empty row 0 is not in the row list
		if (row == null) return;
		for (long[] c : row.availableCoordinates()) {
			System.out.println("Coordinate:");
			for (long l : c) {
				System.out.println(l);
			}
		}
	}
}
