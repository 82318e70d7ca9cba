/*
 * Places cells in a two-dimensional array by each cell's own row and column, so a cell can be
 * looked up directly.
 */
package ai.grid.matrix;

import ai.grid.Cell;

import java.util.List;

/**
 * 格的矩阵（rows x cols，由格的行、列下标排好）
 */
public class GridMatrix<T> {

	private final Cell<T>[][] cells;

	public GridMatrix(List<Cell<T>> cells, int rows, int cols) {
		this.cells = toMatrix(cells, rows, cols);
	}

	@SuppressWarnings("unchecked")
	public Cell<T>[][] toMatrix(List<Cell<T>> list, int rows, int cols) {
		// Positions with no cell stay null. A cell whose row or column lies outside rows x cols
		// throws ArrayIndexOutOfBoundsException, and a later cell at the same position replaces an
		// earlier one.
		Cell<T>[][] result = new Cell[rows][cols];
		for (Cell<T> cell : list) {
			result[cell.getRow()][cell.getCol()] = cell;
		}
		return result;
	}

	public int getRows() {
		return cells.length;
	}

	public int getCols() {
		// Zero rows gives zero columns instead of indexing a first row that does not exist.
		return cells.length == 0 ? 0 : cells[0].length;
	}

	public Cell<T> getCell(int row, int col) {
		return cells[row][col];
	}
}
