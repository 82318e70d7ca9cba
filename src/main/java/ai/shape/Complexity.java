/*
 * Rates how far a region's shape is from compact, taking its point count as area and its
 * inner-edge count as perimeter.
 */
package ai.shape;

import ai.graph.Area;

/**
 * 区域形状的复杂度
 */
public class Complexity {

	/**
	 * 1 - 4π·点数 / 周长²，周长为内边缘的点数；限在 [0, 1]：紧凑的形状（圆、方）近 0，细长、曲折的近 1。空区域为 0。
	 */
	public static <T> double compute(Area<T> area) {
		int size = area.size();
		// An empty region with an empty edge would otherwise give 0/0, which is NaN.
		if (size == 0) {
			return 0;
		}
		double perimeter = area.getInnerEdge().size();
		double c = 1 - 4 * Math.PI * size / (perimeter * perimeter);
		// For example, 16 points with perimeter 12 give about -0.40, clamped to 0.
		return Math.max(0, Math.min(1, c));
	}
}
