/*
 * Segments a matrix of values into areas. Border mappers first run in a container, one per point,
 * to link nodes with their joinable neighbours, and each level-1 cell then turns its nodes into
 * areas. Rounds at levels 3, 6, 9 and so on group cells into turtles, which merge touching areas
 * and pass them to the next level's cells until one cell remains. Each round's areas are appended
 * to interimAreas, which recognizeImage clears first.
 */
package ai.grid;

import ai.graph.Area;
import ai.grid.handler.IMergeHandler;
import ai.grid.matrix.GridMatrix;
import ai.grid.matrix.NodeMatrix;
import ai.grid.mr.container.MergeContainer;
import ai.grid.mr.mapper.BorderMapper;
import ai.grid.mr.splitter.GridSplit;
import ai.grid.mr.splitter.NodeSplit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 网格分割：点矩阵 -> 边界（BorderMapper，并行）-> 粒度 1 的格与区域 -> 按粒度 3, 6, 9 ... 
 * 的格合并相接的区域（GridMatrix / GridSplit / Turtle），直到只剩一格
 */
public abstract class GridRecognizer<T> {

	/**
	 * One list per round, in order, starting with level 1; a new call to recognizeImage replaces
	 * the contents.
	 */
	private final List<List<Area<T>>> interimAreas = Collections.synchronizedList(new ArrayList<List<Area<T>>>());

	public GridRecognizer() {
	}

	/**
	 * 每个粒度合并后的区域（最后一项即最终结果）
	 */
	public List<List<Area<T>>> getInterimAreas() {
		return interimAreas;
	}

	/**
	 * @param weightMatrix 取值、梯度、标记三个矩阵；只按第一个（取值）合并，后两个可为 null
	 * @param handler 两个相邻取值能否合并
	 */
	@SuppressWarnings("unchecked")
	protected List<Area<T>> recognizeImage(T[][][] weightMatrix, IMergeHandler<T> handler) {
		T[][] data = weightMatrix[0];
		// The element class comes from the runtime type of the 2D array (Integer for an
		// Integer[][]), so the value matrix must be created with its real element type.
		Class<T> type = (Class<T>) data.getClass().getComponentType().getComponentType();
		NodeMatrix<T> matrix = new NodeMatrix<T>(data, handler, type);
		interimAreas.clear();

		// try-with-resources closes the container whether run returns or throws; the cells below
		// are built only after run has returned.
		try (MergeContainer container = new MergeContainer()) {
			for (int i = 0; i < matrix.getRows(); i++) {
				for (int j = 0; j < matrix.getCols(); j++) {
					BorderMapper<T> mapper = new BorderMapper<T>();
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("NODE_LOCATION", matrix);
					params.put("X", j);
					params.put("Y", i);
					mapper.setParameters(params);
					container.registerMapper(mapper);
				}
			}
			container.run();
		}

		NodeSplit<T> split = new NodeSplit<T>(matrix);
		List<Cell<T>> cells = split.splitNode(split.makeupData(data, 1, type), 1);
		List<Area<T>> level1 = new ArrayList<Area<T>>();
		for (Cell<T> cell : cells) {
			// Each cell's areas are stored on the cell, where the turtles of the next round read
			// them.
			cell.setAreas(cell.toAreaList());
			level1.addAll(cell.getAreas());
		}
		interimAreas.add(level1);

		int x = 3;
		// x runs 3, 6, 9 and so on, the level of the cells rebuilt at the end of each round. The
		// loop ends only when splitNode returns a single cell.
		while (cells.size() > 1) {
			GridMatrix<T> grid = new GridMatrix<T>(cells, split.getRows(), split.getCols());
			Cell<T>[][] cellMatrix = grid.toMatrix(cells, split.getRows(), split.getCols());
			GridSplit<T> gridSplit = new GridSplit<T>(grid);
			gridSplit.makeupArea(cellMatrix, 1);
			List<Turtle<T>> turtles = gridSplit.splitGrid(cellMatrix);
			for (Turtle<T> turtle : turtles) {
				// All turtles merge before any areas are collected, because a later turtle's merge
				// can empty an area that an earlier one listed.
				turtle.setActiveAreas(turtle.toAreaList(x));
			}
			Set<Area<T>> seen = Collections.newSetFromMap(new IdentityHashMap<Area<T>, Boolean>());
			List<Area<T>> level = new ArrayList<Area<T>>();
			for (Turtle<T> turtle : turtles) {
				for (Area<T> area : turtle.getActiveAreas()) {
					// Areas emptied by a merge are marked visited -1 and dropped. The identity set
					// lists an area held by several turtles only once.
					if (area.getVisited() != -1 && seen.add(area)) {
						level.add(area);
					}
				}
			}
			interimAreas.add(level);
			cells = split.splitNode(split.makeupData(data, x, type), x);
			for (Turtle<T> turtle : turtles) {
				// Each turtle hands its anchor's active areas to the new cells, which the next
				// round reads.
				turtle.toArea(cells);
			}
			x += 3;
		}
		// The result is a copy of the last cell's areas, so later changes to that cell do not
		// alter it.
		return cells.isEmpty() ? new ArrayList<Area<T>>() : new ArrayList<Area<T>>(cells.get(0).getAreas());
	}
}
