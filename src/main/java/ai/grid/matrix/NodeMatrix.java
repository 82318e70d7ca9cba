/*
 * Wraps a value grid as nodes that know their position and this matrix, and holds the merge
 * handler and element type used by later steps. Nodes are created once, in the constructor;
 * findNodeByRowsCols guards every bound, so callers may probe past the edge and get null back.
 */
package ai.grid.matrix;

import ai.graph.Node;
import ai.grid.handler.IMergeHandler;

/**
 * 点矩阵：每个非 null 元素一个 Node；行数 = 数组长度，列数 = 最长一行的长度（参差的行缺的位置没有点）
 */
public class NodeMatrix<T> {

	private final Node<T>[][] nodes;

	private final IMergeHandler<T> handler;

	private final Class<T> type;

	private final int rows;

	private final int cols;

	@SuppressWarnings("unchecked")
	public NodeMatrix(T[][] arr, IMergeHandler<T> handler, Class<T> type) {
		this.handler = handler;
		this.type = type;
		this.rows = arr.length;
		int max = 0;
		// Null rows count as zero long, so a grid made only of null rows has zero columns.
		for (T[] line : arr) {
			if (line != null && line.length > max) {
				max = line.length;
			}
		}
		this.cols = max;
		this.nodes = new Node[rows][cols];
		for (int i = 0; i < rows; i++) {
			if (arr[i] == null) {
				continue;
			}
			for (int j = 0; j < arr[i].length; j++) {
				if (arr[i][j] != null) {
					// Each node gets this matrix so that its area can later look up neighbours
					// through it.
					nodes[i][j] = new Node<T>(i, j, arr[i][j], this);
				}
			}
		}
	}

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}

	public IMergeHandler<T> getHandler() {
		return handler;
	}

	public Class<T> getType() {
		return type;
	}

	/**
	 * 行、列处的点；越界或该处无元素时为 null
	 */
	public Node<T> findNodeByRowsCols(int row, int col) {
		// Probing past the end of a short row, but still inside cols, reaches an unfilled slot,
		// which is null just like a null value.
		if (row < 0 || row >= rows || col < 0 || col >= cols) {
			return null;
		}
		return nodes[row][col];
	}
}
