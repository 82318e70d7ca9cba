/*
 * Holds one matrix point: its fixed position and value in Data, a movable absolute position, the
 * border tuples and joinable neighbours added through addBorder and addNeighbor, and the area it
 * currently belongs to. The static helpers sort nodes by absolute row, then column, and cut such a
 * sorted list into one run per row.
 */
package ai.graph;

import ai.grid.matrix.NodeMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 矩阵中的一个点：位置与取值（getData），边界点（取值不可合并的相邻点，getTuples），
 * 可合并的相邻点（getNeighbors），以及当前所属区域（getArea）。边界与邻点由 BorderMapper 计算。
 */
public class Node<T> {

	/**
	 * 点的位置与取值
	 */
	public static class Data<T> {

		private final int row;

		private final int col;

		private final T value;

		public Data(int row, int col, T value) {
			this.row = row;
			this.col = col;
			this.value = value;
		}

		public int getRow() {
			return row;
		}

		public int getCol() {
			return col;
		}

		public T getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "(" + row + "," + col + ")=" + value;
		}
	}

	private final Data<T> data;

	private final NodeMatrix<T> matrix;

	// 绝对坐标，默认 x = 列，y = 行
	private int absolute_x;

	private int absolute_y;

	/**
	 * Synchronized so several threads can add borders at once. With Tuple's value equality, the
	 * linked set drops duplicate borders and keeps insertion order. Iterating it still requires
	 * holding the set's lock.
	 */
	private final Set<Tuple<T>> tuples = Collections.synchronizedSet(new LinkedHashSet<Tuple<T>>());

	/**
	 * Copy-on-write lets readers iterate while another thread adds. addIfAbsent keeps each
	 * neighbour once, compared by identity, since Node does not override equals.
	 */
	private final CopyOnWriteArrayList<Node<T>> neighbors = new CopyOnWriteArrayList<Node<T>>();

	/**
	 * volatile, so an area set by one thread is seen by other threads that call getArea.
	 */
	private volatile Area<T> area;

	public Node(int row, int col, T value, NodeMatrix<T> matrix) {
		this.data = new Data<T>(row, col, value);
		this.matrix = matrix;
		this.absolute_x = col;
		this.absolute_y = row;
	}

	public Data<T> getData() {
		return data;
	}

	public NodeMatrix<T> getMatrix() {
		return matrix;
	}

	public int getAbsolute_x() {
		return absolute_x;
	}

	public Node<T> setAbsolute_x(int absolute_x) {
		this.absolute_x = absolute_x;
		return this;
	}

	public int getAbsolute_y() {
		return absolute_y;
	}

	public Node<T> setAbsolute_y(int absolute_y) {
		this.absolute_y = absolute_y;
		return this;
	}

	/**
	 * 边界点：取值不可与本点合并的相邻点 (x = 列, y = 行, 其取值)
	 */
	public Set<Tuple<T>> getTuples() {
		return tuples;
	}

	public void addBorder(Tuple<T> tuple) {
		tuples.add(tuple);
	}

	/**
	 * 可与本点合并的相邻点
	 */
	public List<Node<T>> getNeighbors() {
		// A read-only view of the live list, so later additions show through it.
		return Collections.unmodifiableList(neighbors);
	}

	public void addNeighbor(Node<T> node) {
		neighbors.addIfAbsent(node);
	}

	public boolean isJoinable(Node<T> node) {
		// Joinable only means the node is already recorded as a neighbour; a node is not joinable
		// with itself unless it was added.
		return neighbors.contains(node);
	}

	public Area<T> getArea() {
		return area;
	}

	public void setArea(Area<T> area) {
		this.area = area;
	}

	/** The nodes ordered by row, then column (absolute coordinates). */
	public static <T> List<Node<T>> sortNodes(List<Node<T>> nodes) {
		// Sorts a copy, so the caller's list keeps its order.
		List<Node<T>> sorted = new ArrayList<Node<T>>(nodes);
		sorted.sort(Comparator.<Node<T>>comparingInt(Node::getAbsolute_y).thenComparingInt(Node::getAbsolute_x));
		return sorted;
	}

	/** Sorted nodes cut into rows: one list for each run of nodes on the same row. */
	public static <T> List<List<Node<T>>> matrixNodes(List<Node<T>> sorted) {
		List<List<Node<T>>> rows = new ArrayList<List<Node<T>>>();
		for (int i = 0; i < sorted.size(); i++) {
			// Expects input sorted by absolute row. Otherwise each change of row starts a new
			// list, so rows 1, 2, 1 give three lists. Empty input gives an empty list.
			if (i == 0 || sorted.get(i).getAbsolute_y() != sorted.get(i - 1).getAbsolute_y()) {
				rows.add(new ArrayList<Node<T>>());
			}
			rows.get(rows.size() - 1).add(sorted.get(i));
		}
		return rows;
	}

	@Override
	public String toString() {
		return data.toString();
	}
}
