/*
 * Shape tests and helpers for areas: narrowness (short side over long side), mark detection
 * against the EMR split parameter, total point count, and the bounding rows and columns of an
 * area's nodes. AreaFilter builds on narrowness and bounds.
 */
package ai.filter.grid;

import ai.bp.utils.SplitParametersGraph;
import ai.graph.Area;
import ai.graph.Node;

import java.util.Collection;
import java.util.List;

/**
 * 区域的形状判断（ImageRecognizer 合并前用）：窄区域、标记区域
 */
public class AreaSorter<T> {

	/** 标记区域：点数占外接矩形的比例低于此值（线条、环状的边缘区域）；分割参数 EMR（百分数）的默认值 */
	public static final double MARK_FILL_RATIO = 0.25;

	public AreaSorter() {
	}

	/**
	 * 窄区域：点数少于 minSize，或短边与长边之比低于 minNarrow
	 */
	public boolean isNarrow(Area<T> area, int minSize, double minNarrow) {
		// For example, an area of 3 rows by 12 columns has narrowness 0.25.
		return area.size() < minSize || narrowness(area) < minNarrow;
	}

	/**
	 * 标记区域：至少 3 x 3，点数占外接矩形的比例低于分割参数 EMR 的当前值
	 */
	public boolean isMark(Area<T> area) {
		int rows = area.getRows(), cols = area.getCols();
		// With a ratio of 0.25, a 4 x 4 area of 3 points is a mark (3 < 4). An area under 3 on
		// either side never is.
		return rows >= 3 && cols >= 3 && area.size() < SplitParametersGraph.ratio("EMR") * rows * cols;
	}

	/**
	 * 所有区域的点数之和
	 */
	public int assertSizeSummary(Collection<Area<T>> areas) {
		int sum = 0;
		for (Area<T> area : areas) {
			sum += area.size();
		}
		return sum;
	}

	/**
	 * 短边与长边之比（空区域为 0）
	 */
	protected double narrowness(Area<T> area) {
		int rows = area.getRows(), cols = area.getCols();
		if (rows == 0 || cols == 0) {
			return 0;
		}
		// For example, 2 rows by 8 columns gives 0.25.
		return (double) Math.min(rows, cols) / Math.max(rows, cols);
	}

	/**
	 * 外接矩形：minRow, maxRow, minCol, maxCol（空区域为 null）
	 */
	protected int[] bounds(Area<T> area) {
		List<Node<T>> nodes = area.getChilds();
		if (nodes.isEmpty()) {
			return null;
		}
		// Extreme sentinel values let the first node set all four bounds.
		int[] r = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
		for (Node<T> node : nodes) {
			r[0] = Math.min(r[0], node.getData().getRow());
			r[1] = Math.max(r[1], node.getData().getRow());
			r[2] = Math.min(r[2], node.getData().getCol());
			r[3] = Math.max(r[3], node.getData().getCol());
		}
		return r;
	}
}
