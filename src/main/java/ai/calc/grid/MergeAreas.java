package ai.calc.grid;

import ai.graph.Area;
import ai.graph.Node;
import ai.grid.matrix.NodeMatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * 底纹区域：最大的区域视为底（背景），与它相接的其余区域就是底上的区域
 */
public class MergeAreas<T> {

	/**
	 * @param front 合并后的区域
	 * @param image 原矩阵（只用来判断是否有数据）
	 * @param matrix 点矩阵（可为 null：区域的点带有所属区域）
	 * @return 与最大区域相接的区域；front 为 null 或空、或 image 为 null 时为 null
	 */
	public List<Area<T>> getFinalArea(List<Area<T>> front, T[][] image, NodeMatrix<T> matrix) {
		if (front == null || front.isEmpty() || image == null) {
			return null;
		}
		Area<T> background = null;
		for (Area<T> area : front) {
			if (background == null || area.size() > background.size()) {
				background = area;
			}
		}
		List<Area<T>> result = new ArrayList<Area<T>>();
		for (Area<T> area : front) {
			if (area == background) {
				continue;
			}
			for (Node<T> node : area.getEnvelopeEdge().getEdges()) {
				if (node.getArea() == background) {
					result.add(area);
					break;
				}
			}
		}
		return result;
	}
}
