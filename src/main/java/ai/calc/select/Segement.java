/*
 * neighborMask looks up each point's four neighbours by packed row and column to mark touching
 * areas; matBinaryAnd intersects two 0/1 masks element by element.
 */
package ai.calc.select;

import ai.graph.Area;
import ai.graph.Node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 区域分割的辅助矩阵
 */
public class Segement {

	/** [i][j] = 1：区域 i 与 j（i != j）有点 4 邻接；对称，对角为 0 */
	public static int[][] neighborMask(List<Area<Integer>> areas) {
		int n = areas.size();
		int[][] mask = new int[n][n];
		// Maps each packed position to its area's index; a point listed in two areas ends up under
		// the later index.
		Map<Long, Integer> owner = new HashMap<Long, Integer>();
		for (int i = 0; i < n; i++) {
			for (Node<Integer> node : areas.get(i).getChilds()) {
				owner.put(key(node.getData().getRow(), node.getData().getCol()), i);
			}
		}
		int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		for (int i = 0; i < n; i++) {
			for (Node<Integer> node : areas.get(i).getChilds()) {
				int r = node.getData().getRow(), c = node.getData().getCol();
				for (int[] d : dirs) {
					Integer j = owner.get(key(r + d[0], c + d[1]));
					// Neighbours in the same area are skipped, which keeps the diagonal 0.
					if (j != null && j != i) {
						mask[i][j] = 1;
						mask[j][i] = 1;
					}
				}
			}
		}
		return mask;
	}

	/** 逐元素与：两者都非 0 时为 1，否则 0（按两者共有的行列） */
	public static int[][] matBinaryAnd(int[][] a, int[][] b) {
		int rows = Math.min(a.length, b.length);
		int[][] r = new int[rows][];
		for (int i = 0; i < rows; i++) {
			// The result keeps only the shared rows and, per row, the shared columns: a 3x4 and a
			// 2x5 give 2x4.
			int cols = Math.min(a[i].length, b[i].length);
			r[i] = new int[cols];
			for (int j = 0; j < cols; j++) {
				r[i][j] = (a[i][j] != 0 && b[i][j] != 0) ? 1 : 0;
			}
		}
		return r;
	}

	private static long key(int r, int c) {
		// The column is masked to the low 32 bits so a negative column cannot overwrite the row's
		// bits.
		return ((long) r << 32) | (c & 0xffffffffL);
	}
}
