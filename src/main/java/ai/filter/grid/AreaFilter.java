/*
 * Tests and scores areas for noise, touching the image border, size relative to the image,
 * width-to-height ratio, and distance from the size-weighted centre of all areas. The level picks
 * one entry of each threshold array, so it must be a valid index into all of them (0 or 1 for
 * CENTRIOD_RATIO_MAX). The centre methods chain: centriod feeds calculateCentriod, and both feed
 * getDist2Centriod.
 */
package ai.filter.grid;

import ai.graph.Area;
import ai.graph.Node;
import ai.utils.AiGlobal;

import java.util.List;

/**
 * 区域过滤的判断（ImageFilter 各趟用）：噪声、边框、大小、形状、离中心的距离。
 * level 选 AiGlobal 各过滤常量数组的一项。
 */
public class AreaFilter<T> extends AreaSorter<T> {

	/** isWithinCentriod：离所有区域中心的归一化距离上限，按 level */
	private static final double[] CENTRIOD_RATIO_MAX = { 0.8, 0.9 };

	protected int level;

	public AreaFilter(int level) {
		this.level = level;
	}

	/**
	 * 噪声：点数少于 minSize，短边少于 minSide 个点，或短边与长边之比低于 minNarrow
	 */
	public boolean isNoise(Area<T> area, int minSide, int minSize, double minNarrow) {
		// Any one test is enough. For example, a 2 x 10 area has narrowness 0.2, so it is noise
		// when minNarrow is 0.3, however many points it has.
		return area.size() < minSize || Math.min(area.getRows(), area.getCols()) < minSide
				|| narrowness(area) < minNarrow;
	}

	/**
	 * 边框：区域碰到图像的边（bgWidth 列、bgHeight 行）
	 */
	public boolean isFrame(Area<T> area, int bgWidth, int bgHeight) {
		int[] b = bounds(area);
		if (b == null) {
			return false;
		}
		// An empty area is never a frame; otherwise, reaching row 0, column 0, the last row or the
		// last column counts.
		return b[0] <= 0 || b[2] <= 0 || b[1] >= bgHeight - 1 || b[3] >= bgWidth - 1;
	}

	/**
	 * 大小分：宽、高都在图像宽、高的 [WIDTH/HEIGHT_RATIO_MIN, MAX][level] 之内时为 10；
	 * 超出时按比例降低（10 乘以宽、高各自的 实际/下限 或 上限/实际）
	 */
	public double isWithinSize(Area<T> area, int bgWidth, int bgHeight) {
		// Each dimension scores 1 when in range and less than 1 outside it. For example, 1 column
		// against a lower bound of 2 scores 0.5, so the total is 5 when the rows fit.
		return 10 * fit(area.getCols(), bgWidth * AiGlobal.WIDTH_RATIO_MIN[level], bgWidth * AiGlobal.WIDTH_RATIO_MAX[level])
				* fit(area.getRows(), bgHeight * AiGlobal.HEIGHT_RATIO_MIN[level], bgHeight * AiGlobal.HEIGHT_RATIO_MAX[level]);
	}

	private static double fit(int v, double min, double max) {
		if (v < min) {
			return v / min;
		}
		if (v > max) {
			return max / v;
		}
		return 1;
	}

	/**
	 * 形状分：宽与高之比（1 为圆、方）；ImageFilter 拒绝 [OVAL_RATIO_MIN, OVAL_RATIO_MAX][level] 之外的
	 */
	public double isOval(Area<T> area) {
		int rows = area.getRows();
		// A 6-column, 3-row area gives 2.0, and zero rows give 0.
		return rows == 0 ? 0 : (double) area.getCols() / rows;
	}

	/**
	 * 归一化距离（到所有区域中心的距离 / 最大距离）不超过 CENTRIOD_RATIO_MAX[level]
	 */
	public boolean isWithinCentriod(double distance, Area<T> area, int level) {
		// Compares against the level argument, not the field.
		return distance <= CENTRIOD_RATIO_MAX[level];
	}

	/**
	 * 区域的中心 {x（列）, y（行）}（空区域为 {0, 0}）
	 */
	public double[] centriod(Area<T> area) {
		double x = 0, y = 0;
		List<Node<T>> nodes = area.getChilds();
		for (Node<T> node : nodes) {
			x += node.getData().getCol();
			y += node.getData().getRow();
		}
		int n = nodes.size();
		return n == 0 ? new double[] {0, 0} : new double[] {x / n, y / n};
	}

	/**
	 * 所有区域的中心（按点数加权）{x, y}
	 */
	public double[] calculateCentriod(List<Area<T>> areas) {
		double x = 0, y = 0;
		int n = 0;
		for (Area<T> area : areas) {
			double[] c = centriod(area);
			// Weighting each centre by its point count makes the result the mean position of all
			// points.
			x += c[0] * area.size();
			y += c[1] * area.size();
			n += area.size();
		}
		return n == 0 ? new double[] {0, 0} : new double[] {x / n, y / n};
	}

	/**
	 * 每个区域中心到所有区域中心的距离，与 areas 同序
	 */
	public double[] getDist2Centriod(List<Area<T>> areas) {
		double[] all = calculateCentriod(areas);
		double[] result = new double[areas.size()];
		for (int i = 0; i < result.length; i++) {
			double[] c = centriod(areas.get(i));
			// These are plain pixel distances, not divided by the largest.
			result[i] = Math.hypot(c[0] - all[0], c[1] - all[1]);
		}
		return result;
	}
}
