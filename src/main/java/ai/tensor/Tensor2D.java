package ai.tensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A two-dimensional tensor of rows that may differ in length.
 */
public class Tensor2D {

	private final List<Vector<Double>> rows = new ArrayList<Vector<Double>>();

	public void add(Vector<Double> row) {
		rows.add(row);
	}

	/** The values row by row. */
	public double[] flatten() {
		int n = 0;
		for (Vector<Double> row : rows) {
			n += row.size();
		}
		double[] result = new double[n];
		int k = 0;
		for (Vector<Double> row : rows) {
			for (Double d : row) {
				result[k++] = d;
			}
		}
		return result;
	}
}
