/*
 * Cuts a node matrix into square cells of x by x nodes. makeupData pads the raw values to
 * multiples of x, and splitNode walks that padded array one window at a time, taking nodes from
 * the matrix and recording how many cell rows and columns it made. The print methods write cells
 * and areas to standard output.
 */
package ai.grid.mr.splitter;

import ai.graph.Area;
import ai.graph.Node;
import ai.grid.Cell;
import ai.grid.matrix.NodeMatrix;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * 把点矩阵切成粒度 x 的格（x x x 个点一格，按行优先）
 */
public class NodeSplit<T> {

	private final NodeMatrix<T> matrix;

	// 最近一次 splitNode 的网格行数、列数
	private int rows;

	private int cols;

	public NodeSplit(NodeMatrix<T> matrix) {
		this.matrix = matrix;
	}

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}

	/**
	 * 把（可能参差的）数组补成行数、列数都是 x 的倍数的矩形数组，补的位置为 null
	 */
	@SuppressWarnings("unchecked")
	public T[][] makeupData(T[][] arr, int x, Class<T> type) {
		// Rounds the matrix size, not arr, up to a multiple of x: 10 rows with x 4 give (10 + 3) /
		// 4 * 4 = 12.
		int r = (matrix.getRows() + x - 1) / x * x;
		int c = (matrix.getCols() + x - 1) / x * x;
		T[][] result = (T[][]) Array.newInstance(type, r, c);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != null) {
				// Rows are copied to the top-left; padding stays null, so splitNode finds no node
				// there.
				System.arraycopy(arr[i], 0, result[i], 0, arr[i].length);
			}
		}
		return result;
	}

	/**
	 * 按粒度 x 切格；格中只有 datas 里非 null 位置的点
	 */
	public List<Cell<T>> splitNode(T[][] datas, int x) {
		List<Cell<T>> result = new ArrayList<Cell<T>>();
		// Integer division drops a partial last band, so datas is expected to be padded already;
		// 12 rows with x 4 give 3 cell rows.
		this.rows = datas.length / x;
		// The column count comes from the first row alone, so every row must be at least that
		// long.
		this.cols = datas.length == 0 ? 0 : datas[0].length / x;
		for (int gr = 0; gr < rows; gr++) {
			for (int gc = 0; gc < cols; gc++) {
				List<Node<T>> nodes = new ArrayList<Node<T>>();
				for (int i = gr * x; i < (gr + 1) * x; i++) {
					for (int j = gc * x; j < (gc + 1) * x; j++) {
						// Checking datas first lets a caller hide a node by nulling its value,
						// even when the matrix holds a node there.
						Node<T> node = datas[i][j] == null ? null : matrix.findNodeByRowsCols(i, j);
						if (node != null) {
							nodes.add(node);
						}
					}
				}
				// Cells are added row by row, so cell (gr, gc) sits at index gr * cols + gc.
				result.add(new Cell<T>(gr, gc, x, nodes));
			}
		}
		return result;
	}

	public void printGrids(List<Cell<T>> cells) {
		for (Cell<T> cell : cells) {
			StringBuilder sb = new StringBuilder().append(cell).append(':');
			for (Node<T> node : cell.getNodes()) {
				sb.append(' ').append(node.getData().getValue());
			}
			System.out.println(sb);
		}
	}

	public void printAreas(List<Area<T>> areas) {
		for (int i = 0; i < areas.size(); i++) {
			Area<T> area = areas.get(i);
			area.print("Area " + i + " size " + area.size(), "NodeSplit");
		}
	}
}
