/*
 * Turns a cell matrix into overlapping Turtles so that merging can cross cell borders. makeupArea
 * first fills gaps with empty cells; splitGrid then builds one Turtle for each present cell from
 * the 2 x 2 window that cell anchors.
 */
package ai.grid.mr.splitter;

import ai.grid.Cell;
import ai.grid.Turtle;
import ai.grid.matrix.GridMatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * 把格的矩阵切成 Turtle：每格一个，含该格及其右、下、右下的格（2 x 2 的窗口，窗口相互重叠），
 * 这样每对相邻的格都同在某个 Turtle 中
 */
public class GridSplit<T> {

	private final GridMatrix<T> matrix;

	public GridSplit(GridMatrix<T> matrix) {
		this.matrix = matrix;
	}

	public GridMatrix<T> getMatrix() {
		return matrix;
	}

	/**
	 * 缺格的位置补上没有点的空格（粒度取自已有的格，没有时为 x）
	 */
	public void makeupArea(Cell<T>[][] cells, int x) {
		// When cells have different levels, the last non-null cell in row order wins.
		int level = x;
		for (Cell<T>[] line : cells) {
			for (Cell<T> cell : line) {
				if (cell != null) {
					level = cell.getLevel();
				}
			}
		}
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				if (cells[i][j] == null) {
					// An empty node list keeps the placeholder cell in the grid without adding any
					// node.
					cells[i][j] = new Cell<T>(i, j, level, new ArrayList<>());
				}
			}
		}
	}

	public List<Turtle<T>> splitGrid(Cell<T>[][] cells) {
		List<Turtle<T>> result = new ArrayList<Turtle<T>>();
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				List<Cell<T>> members = new ArrayList<Cell<T>>();
				for (int di = 0; di < 2; di++) {
					for (int dj = 0; dj < 2; dj++) {
						// Windows are cut at the last row and column, so the bottom-right cell's
						// Turtle holds only that cell and each other last-row cell's Turtle holds
						// two. Ragged rows are checked row by row.
						if (i + di < cells.length && j + dj < cells[i + di].length && cells[i + di][j + dj] != null) {
							members.add(cells[i + di][j + dj]);
						}
					}
				}
				// A null anchor yields no Turtle even when its window holds other cells; after
				// makeupArea no position is null.
				if (cells[i][j] != null) {
					result.add(new Turtle<T>(members));
				}
			}
		}
		return result;
	}
}
