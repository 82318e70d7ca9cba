/*
 * Merges the areas of a small block of cells. toAreaList walks the anchor cell's nodes, and for
 * each joinable neighbour inside the block that belongs to another area, merges the smaller area
 * into the larger. It then returns the anchor's areas and stores them on the anchor. toArea
 * afterwards adds the still-active areas to the next level's cells that contain the anchor's
 * nodes.
 */
package ai.grid;

import ai.graph.Area;
import ai.graph.Node;
import ai.grid.impl.AreaImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * 一组相邻的格（第一格为锚格）：合并这些格中相接且可合并的区域，再把区域交给下一粒度的格
 */
public class Turtle<T> {

	private final List<Cell<T>> cells;

	private List<Area<T>> activeAreas = new ArrayList<Area<T>>();

	public Turtle(List<Cell<T>> cells) {
		this.cells = cells;
	}

	public List<Cell<T>> getCells() {
		return cells;
	}

	/**
	 * 合并区域：锚格中的点与其可合并的相邻点（在这些格中）属于不同区域时，小区域并入大区域。
	 * 每个点都只是一个 Turtle 的锚格中的点，而向右、向下的相邻点都在该 Turtle 的格中，
	 * 所以依次运行所有 Turtle 后，每对可合并的相邻点都已在同一区域。
	 * 返回锚格中各点所属的区域（粒度记为 x），并以其更新锚格的区域表。
	 */
	public List<Area<T>> toAreaList(int x) {
		// 这些格组成矩形（2 x 2 的窗口或一格），点是否在其中按行列范围判断
		int r0 = Integer.MAX_VALUE, r1 = -1, c0 = Integer.MAX_VALUE, c1 = -1, level = 1;
		// level ends as the last cell's level, so all cells are expected to share one.
		for (Cell<T> cell : cells) {
			level = cell.getLevel();
			r0 = Math.min(r0, cell.getRow());
			r1 = Math.max(r1, cell.getRow());
			c0 = Math.min(c0, cell.getCol());
			c1 = Math.max(c1, cell.getCol());
		}
		List<Area<T>> ordered = new ArrayList<Area<T>>();
		// For an empty list the bounds above keep their starting values, but the method returns
		// before using them.
		if (cells.isEmpty()) {
			return ordered;
		}
		Cell<T> anchor = cells.get(0);
		for (Node<T> node : anchor.getNodes()) {
			for (Node<T> next : node.getNeighbors()) {
				Area<T> a = node.getArea(), b = next.getArea();
				// The neighbour's cell is found by integer division; for example, row 7 at level 3
				// lies in cell row 2.
				int row = next.getData().getRow() / level, col = next.getData().getCol() / level;
				// Skips neighbours that have no area yet, already share the node's area, or lie
				// outside the block, where other turtles handle them.
				if (a == null || b == null || a == b || row < r0 || row > r1 || col < c0 || col > c1) {
					continue;
				}
				// Areas are read afresh for each neighbour, since an earlier merge may have moved
				// the node. On equal sizes the node's own area absorbs the neighbour's.
				if (a.size() >= b.size()) {
					a.mergeArea(b);
				} else {
					b.mergeArea(a);
				}
			}
		}
		// An identity set, so an area met at many nodes is listed once, in the order first met.
		Set<Area<T>> result = Collections.newSetFromMap(new IdentityHashMap<Area<T>, Boolean>());
		for (Node<T> node : anchor.getNodes()) {
			Area<T> area = node.getArea();
			if (area != null && result.add(area)) {
				ordered.add(area);
				// Only AreaImpl areas get their level updated to x.
				if (area instanceof AreaImpl) {
					((AreaImpl<T>) area).setLevels(x);
				}
			}
		}
		anchor.setAreas(ordered);
		return ordered;
	}

	public List<Area<T>> getActiveAreas() {
		return activeAreas;
	}

	public void setActiveAreas(List<Area<T>> activeAreas) {
		this.activeAreas = activeAreas;
	}

	/**
	 * 把锚格中各点所属的活动区域加入新粒度下含该点的格（cells 为 NodeSplit.splitNode 的结果）
	 */
	public void toArea(List<Cell<T>> newCells) {
		if (cells.isEmpty() || newCells.isEmpty()) {
			return;
		}
		Set<Area<T>> active = Collections.newSetFromMap(new IdentityHashMap<Area<T>, Boolean>());
		active.addAll(activeAreas);
		int level = newCells.get(0).getLevel();
		// Assumes newCells is in row-major order with the last cell in the last column, so its
		// column + 1 is the grid width. The index is row * width + column; for example, node (7,
		// 10) at level 3 with 5 columns gives 2 * 5 + 3 = 13.
		int gridCols = newCells.get(newCells.size() - 1).getCol() + 1;
		for (Node<T> node : cells.get(0).getNodes()) {
			Area<T> area = node.getArea();
			if (area == null || !active.contains(area)) {
				continue;
			}
			int index = node.getData().getRow() / level * gridCols + node.getData().getCol() / level;
			// addArea ignores an area the cell already holds, so an area covering many nodes of
			// one cell is added there once.
			newCells.get(index).addArea(area);
		}
	}
}
