package ai.grid.impl;

import ai.graph.Area;
import ai.graph.Node;
import ai.grid.common.AreaEdge;
import ai.grid.matrix.NodeMatrix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * 区域的实现：点表；点的所属区域（Node.getArea）随构造与合并更新
 */
public class AreaImpl<T> implements Area<T> {

	private static final int[][] DIRECTIONS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

	private final List<Node<T>> childs = new ArrayList<Node<T>>();

	private int visited;

	private int levels = 1;

	public AreaImpl() {
	}

	public AreaImpl(List<Node<T>> nodes) {
		for (Node<T> node : nodes) {
			childs.add(node);
			node.setArea(this);
		}
	}

	@Override
	public int size() {
		return childs.size();
	}

	@Override
	public int getRows() {
		return span(true);
	}

	@Override
	public int getCols() {
		return span(false);
	}

	private int span(boolean byRow) {
		if (childs.isEmpty()) {
			return 0;
		}
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (Node<T> node : childs) {
			int v = byRow ? node.getData().getRow() : node.getData().getCol();
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		return max - min + 1;
	}

	@Override
	public int getLevels() {
		return levels;
	}

	public void setLevels(int levels) {
		this.levels = levels;
	}

	@Override
	public List<Node<T>> getChilds() {
		return childs;
	}

	@Override
	public AreaEdge<T> getInnerEdge() {
		Set<Node<T>> own = new HashSet<Node<T>>(childs);
		Set<Node<T>> edges = new LinkedHashSet<Node<T>>();
		for (Node<T> node : childs) {
			for (int[] d : DIRECTIONS) {
				Node<T> other = at(node, d);
				if (other == null || !own.contains(other)) {
					edges.add(node);
					break;
				}
			}
		}
		return new AreaEdge<T>(edges);
	}

	@Override
	public AreaEdge<T> getEnvelopeEdge() {
		Set<Node<T>> own = new HashSet<Node<T>>(childs);
		Set<Node<T>> edges = new LinkedHashSet<Node<T>>();
		for (Node<T> node : childs) {
			for (int[] d : DIRECTIONS) {
				Node<T> other = at(node, d);
				if (other != null && !own.contains(other)) {
					edges.add(other);
				}
			}
		}
		return new AreaEdge<T>(edges);
	}

	/**
	 * 相邻的其它区域（按点的所属区域）
	 */
	public Collection<Area<T>> getNeighbors() {
		Set<Area<T>> result = new LinkedHashSet<Area<T>>();
		for (Node<T> node : getEnvelopeEdge().getEdges()) {
			if (node.getArea() != null && node.getArea() != this) {
				result.add(node.getArea());
			}
		}
		return result;
	}

	private Node<T> at(Node<T> node, int[] d) {
		NodeMatrix<T> matrix = node.getMatrix();
		return matrix == null ? null
				: matrix.findNodeByRowsCols(node.getData().getRow() + d[0], node.getData().getCol() + d[1]);
	}

	@Override
	public void print(String msg, String where) {
		System.out.println(msg + " @" + where + " " + childs);
	}

	@Override
	public boolean isNeighborPossible(Area<T> other) {
		if (childs.isEmpty() || other.getChilds().isEmpty()) {
			return false;
		}
		int[] a = bounds(childs), b = bounds(other.getChilds());
		return a[0] <= b[1] + 1 && b[0] <= a[1] + 1 && a[2] <= b[3] + 1 && b[2] <= a[3] + 1;
	}

	// minRow, maxRow, minCol, maxCol
	private static <T> int[] bounds(List<Node<T>> nodes) {
		int[] r = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
		for (Node<T> node : nodes) {
			r[0] = Math.min(r[0], node.getData().getRow());
			r[1] = Math.max(r[1], node.getData().getRow());
			r[2] = Math.min(r[2], node.getData().getCol());
			r[3] = Math.max(r[3], node.getData().getCol());
		}
		return r;
	}

	@Override
	public Area<T> mergeArea(Area<T> other) {
		if (other == this) {
			return this;
		}
		for (Node<T> node : other.getChilds()) {
			childs.add(node);
			node.setArea(this);
		}
		other.getChilds().clear();
		other.setVisited(-1);
		return this;
	}

	@Override
	public List<Area<T>> splitArea(int axis, int times) {
		List<Area<T>> result = new ArrayList<Area<T>>();
		if (childs.isEmpty()) {
			return result;
		}
		int[] b = bounds(childs);
		int min = axis == 0 ? b[0] : b[2];
		int len = (axis == 0 ? b[1] : b[3]) - min + 1;
		int parts = Math.min(1 << times, len);
		TreeMap<Integer, List<Node<T>>> pieces = new TreeMap<Integer, List<Node<T>>>();
		for (Node<T> node : childs) {
			int v = (axis == 0 ? node.getData().getRow() : node.getData().getCol()) - min;
			pieces.computeIfAbsent(v * parts / len, k -> new ArrayList<Node<T>>()).add(node);
		}
		for (List<Node<T>> piece : pieces.values()) {
			AreaImpl<T> area = new AreaImpl<T>(piece);
			area.setLevels(levels);
			result.add(area);
		}
		return result;
	}

	@Override
	public void setVisited(int visited) {
		this.visited = visited;
	}

	@Override
	public int getVisited() {
		return visited;
	}

	@Override
	public boolean assertAreaContinuity(int gap) {
		TreeMap<Integer, TreeSet<Integer>> rows = new TreeMap<Integer, TreeSet<Integer>>();
		for (Node<T> node : childs) {
			rows.computeIfAbsent(node.getData().getRow(), k -> new TreeSet<Integer>()).add(node.getData().getCol());
		}
		Integer lastRow = null;
		for (java.util.Map.Entry<Integer, TreeSet<Integer>> e : rows.entrySet()) {
			if (lastRow != null && e.getKey() - lastRow > gap) {
				return false;
			}
			lastRow = e.getKey();
			Integer lastCol = null;
			for (Integer c : e.getValue()) {
				if (lastCol != null && c - lastCol > gap) {
					return false;
				}
				lastCol = c;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "Area#" + childs.size() + childs;
	}
}
