/*
 * A grid cell holding nodes at one granularity. It turns its nodes into areas by following
 * joinable neighbours, and keeps the list of areas that meet it. That list is synchronized:
 * addArea updates it under its lock, and setAreas replaces it with a copy.
 */
package ai.grid;

import ai.graph.Area;
import ai.graph.Node;
import ai.grid.impl.AreaImpl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 网格中的一格：粒度 level 的 level x level 个点（格的行 row、列 col 为网格下标），
 * 及与该格相交的区域（getAreas）
 */
public class Cell<T> {

	private final int row;

	private final int col;

	private final int level;

	private final List<Node<T>> nodes;

	/**
	 * setAreas swaps in a fresh synchronized copy instead of changing this list, so a reference
	 * taken earlier from getAreas goes stale.
	 */
	private List<Area<T>> areas = Collections.synchronizedList(new ArrayList<Area<T>>());

	public Cell(int row, int col, int level, List<Node<T>> nodes) {
		this.row = row;
		this.col = col;
		this.level = level;
		this.nodes = nodes;
	}

	/**
	 * 粒度 level 下区域的最小点数：总点数的 level / 1000，至少 1
	 */
	public static int getTreshold(int level, long totalPixels) {
		// For example, level 3 on 100000 pixels gives 300, while 200 pixels at level 3 gives 600 /
		// 1000, which truncates to 0, so the floor of 1 applies. The product is computed in long.
		return (int) Math.max(1, totalPixels * level / 1000);
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public int getLevel() {
		return level;
	}

	public List<Node<T>> getNodes() {
		return nodes;
	}

	/**
	 * 格内的点按可合并的相邻关系（BorderMapper 的结果）连成区域，每个连通块一个区域
	 */
	public List<Area<T>> toAreaList() {
		List<Area<T>> result = new ArrayList<Area<T>>();
		// Neighbours outside this cell are skipped, so no area built here crosses the cell's
		// border; Turtle merges across cells later.
		Set<Node<T>> own = new HashSet<Node<T>>(nodes);
		Set<Node<T>> seen = new HashSet<Node<T>>();
		for (Node<T> start : nodes) {
			// seen.add returns false for a node already placed in an earlier component, so each
			// node lands in exactly one area.
			if (!seen.add(start)) {
				continue;
			}
			List<Node<T>> component = new ArrayList<Node<T>>();
			Deque<Node<T>> todo = new ArrayDeque<Node<T>>();
			todo.add(start);
			while (!todo.isEmpty()) {
				Node<T> node = todo.poll();
				component.add(node);
				for (Node<T> next : node.getNeighbors()) {
					if (own.contains(next) && seen.add(next)) {
						todo.add(next);
					}
				}
			}
			// Each new area takes the cell's level as its granularity.
			AreaImpl<T> area = new AreaImpl<T>(component);
			area.setLevels(level);
			result.add(area);
		}
		return result;
	}

	public List<Area<T>> getAreas() {
		return areas;
	}

	public void setAreas(List<Area<T>> areas) {
		this.areas = Collections.synchronizedList(new ArrayList<Area<T>>(areas));
	}

	/**
	 * 加入一个区域（已在表中则不重复加入）
	 */
	public void addArea(Area<T> area) {
		synchronized (areas) {
			// Areas are compared by identity, so only the very same object counts as present.
			// Holding the list's lock makes the check and the add one step.
			for (Area<T> a : areas) {
				if (a == area) {
					return;
				}
			}
			areas.add(area);
		}
	}

	@Override
	public String toString() {
		return "Cell(" + row + "," + col + ")x" + level;
	}
}
