package ai.utils.test;

import ai.graph.Area;
import ai.graph.Node;
import ai.grid.handler.GreyscaleMergeHandler;
import ai.grid.impl.AreaImpl;
import ai.grid.matrix.NodeMatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * Areas made from hand-written grids, for trying the area code.
 */
public class DataCreator {

	/** The area of the cells equal to 1 of a [row][column] grid (absolute x = column, y = row), in a node matrix of the whole grid. */
	public static Area<Integer> createArea(int[][] grid) {
		Integer[][] values = new Integer[grid.length][];
		for (int i = 0; i < grid.length; i++) {
			values[i] = new Integer[grid[i].length];
			for (int j = 0; j < grid[i].length; j++) {
				values[i][j] = grid[i][j];
			}
		}
		NodeMatrix<Integer> matrix = new NodeMatrix<Integer>(values, new GreyscaleMergeHandler(), Integer.class);
		List<Node<Integer>> nodes = new ArrayList<Node<Integer>>();
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid[i].length; j++) {
				if (grid[i][j] == 1) {
					nodes.add(matrix.findNodeByRowsCols(i, j));
				}
			}
		}
		return new AreaImpl<Integer>(nodes);
	}
}
