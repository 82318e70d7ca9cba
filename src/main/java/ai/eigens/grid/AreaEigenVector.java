package ai.eigens.grid;

import ai.eigens.EigenVector;
import ai.graph.Area;
import ai.graph.Node;

/**
 * The features of an area: {size, mean grey level (0 for non-numeric values), rows, cols}.
 */
public class AreaEigenVector<T> extends EigenVector {

	public AreaEigenVector(Area<T> area) {
		super(compute(area));
	}

	private static <T> double[] compute(Area<T> area) {
		double sum = 0;
		for (Node<T> node : area.getChilds()) {
			T v = node.getData().getValue();
			if (v instanceof Number) {
				sum += ((Number) v).doubleValue();
			}
		}
		int size = area.size();
		return new double[] { size, size == 0 ? 0 : sum / size, area.getRows(), area.getCols() };
	}

	/**
	 * The grey-level difference plus the relative size difference on the same 0..255 scale:
	 * |g1 - g2| + 255 * |s1 - s2| / max(s1, s2); 0 for alike areas.
	 */
	public double unifiedDistance(AreaEigenVector<T> other) {
		double[] a = gets(), b = other.gets();
		double maxSize = Math.max(a[0], b[0]);
		double sizePart = maxSize == 0 ? 0 : 255.0 * Math.abs(a[0] - b[0]) / maxSize;
		return Math.abs(a[1] - b[1]) + sizePart;
	}
}
