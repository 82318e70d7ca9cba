/*
 * Keeps an area as a list of grid nodes and works out its geometry from their rows and columns
 * only when asked. Each node points back to the area that holds it, so the constructor and
 * mergeArea reset that pointer, and neighbour lookups read it to find adjacent areas. Edges are
 * found by probing the node's NodeMatrix in four directions; inner edges feed getSequence and
 * envelope edges feed getNeighbors. Merging empties the absorbed area and marks it visited -1, and
 * splitArea cuts an area into bands that keep its level count.
 */
package ai.grid.impl;

import ai.eigens.EigenVector;
import ai.eigens.grid.AreaEigenVector;
import ai.graph.Area;
import ai.graph.Node;
import ai.graph.Rectangle;
import ai.grid.Strip;
import ai.grid.common.AreaEdge;
import ai.grid.matrix.NodeMatrix;
import ai.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * 区域的实现：点表；点的所属区域（Node.getArea）随构造与合并更新
 */
public class AreaImpl<T> implements Area<T> {

	/**
	 * Four-way offsets as {row, col}; diagonal cells do not count for edges or neighbours.
	 */
	private static final int[][] DIRECTIONS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

	private final List<Node<T>> childs = new ArrayList<Node<T>>();

	/**
	 * Marker that callers read and write; mergeArea sets -1 on an absorbed area.
	 */
	private int visited;

	private int levels = 1;

	public AreaImpl() {
	}

	/**
	 * Claims each node by setting its area, which overwrites any earlier owner; the nodes are
	 * added one by one, not by keeping the given list.
	 */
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

	/**
	 * Extent along one axis, inclusive of both ends: nodes in rows 3 and 7 give 5, whatever lies
	 * between them. An empty area gives 0.
	 */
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
		// Returns the live list, so a caller that adds to it or clears it changes this area
		// without updating node ownership.
		return childs;
	}

	/** 持有本区域的锁（合并时也持有），所以监视其它线程中正在合并的区域时也可调用 */
	@Override
	public synchronized AreaEdge<T> getInnerEdge() {
		// A hash set makes the membership check take constant time for each neighbour.
		Set<Node<T>> own = new HashSet<Node<T>>(childs);
		Set<Node<T>> edges = new LinkedHashSet<Node<T>>();
		for (Node<T> node : childs) {
			for (int[] d : DIRECTIONS) {
				Node<T> other = at(node, d);
				// A node is on the inner edge if any four-way neighbour is off the matrix,
				// missing, or not in this list; break stops after the first such neighbour so each
				// node is added once.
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
				// Unlike the inner edge, off-matrix and empty positions are skipped here; the
				// linked set holds each foreign node touching the area once, in first-met order.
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
			// Envelope nodes with no area, or belonging to this area, are skipped; each other area
			// is collected once, in the order it is first met.
			if (node.getArea() != null && node.getArea() != this) {
				result.add(node.getArea());
			}
		}
		return result;
	}

	@Override
	public List<Area<T>> getNeighbors(int thick) {
		List<Area<T>> result = new ArrayList<Area<T>>();
		Set<Area<T>> seen = new HashSet<Area<T>>();
		seen.add(this);
		List<Area<T>> ring = new ArrayList<Area<T>>();
		ring.add(this);
		// Breadth-first, one ring per step: thick 2 returns the direct neighbours followed by
		// their neighbours not seen before. Thick 0, or an area with no neighbours, gives an empty
		// list, and this area never appears in the result.
		for (int t = 0; t < thick && !ring.isEmpty(); t++) {
			List<Area<T>> next = new ArrayList<Area<T>>();
			for (Area<T> area : ring) {
				// Other Area implementations are asked for one ring of their own.
				Collection<Area<T>> around = area instanceof AreaImpl ? ((AreaImpl<T>) area).getNeighbors()
						: area.getNeighbors(1);
				for (Area<T> other : around) {
					if (seen.add(other)) {
						next.add(other);
					}
				}
			}
			result.addAll(next);
			ring = next;
		}
		return result;
	}

	/**
	 * 主轴方向：x 为列、y 为行，中心二阶矩 mu20、mu02、mu11，θ = atan2(2·mu11, mu20 - mu02) / 2，
	 * 折到 0..π（横条 0，竖条 π/2，方块 0）；密度为 size / (rows·cols)
	 */
	@Override
	public Pair<Double, Double> getContour() {
		int n = childs.size();
		if (n == 0) {
			return new Pair<Double, Double>(0.0, 0.0);
		}
		double mx = 0, my = 0;
		for (Node<T> node : childs) {
			mx += node.getData().getCol();
			my += node.getData().getRow();
		}
		mx /= n;
		my /= n;
		double mu20 = 0, mu02 = 0, mu11 = 0;
		for (Node<T> node : childs) {
			double dx = node.getData().getCol() - mx, dy = node.getData().getRow() - my;
			mu20 += dx * dx;
			mu02 += dy * dy;
			mu11 += dx * dy;
		}
		// Dividing both moments by n leaves the angle unchanged. For a horizontal 1x3 bar, mu20 =
		// 2 and mu02 = mu11 = 0, so theta = 0; a vertical bar gives atan2(0, negative) = pi, which
		// halves to pi/2.
		double theta = 0.5 * Math.atan2(2 * mu11 / n, (mu20 - mu02) / n);
		// atan2 lies in -pi..pi, so the halved angle lies in -pi/2..pi/2; adding pi folds negative
		// angles into the upper half.
		if (theta < 0) {
			theta += Math.PI;
		}
		if (theta >= Math.PI) {
			theta -= Math.PI;
		}
		// Fill ratio of the bounding box: an L of 3 nodes inside a 2x2 box gives 0.75.
		double density = (double) n / ((double) getRows() * getCols());
		return new Pair<Double, Double>(theta, density);
	}

	/**
	 * 从尚未用过的第一个内边沿点起，每步走到一个未用过的 8 邻接内边沿点（先上下左右，再斜向），走不动时结束一条序列
	 */
	@Override
	public Map<List<Node<T>>, List<double[]>> getSequence() {
		Map<List<Node<T>>, List<double[]>> result = new LinkedHashMap<List<Node<T>>, List<double[]>>();
		// Keyed by packed row and column so each step can look up a neighbour directly; linked
		// order makes every walk start at the earliest remaining edge node.
		Map<Long, Node<T>> remaining = new LinkedHashMap<Long, Node<T>>();
		for (Node<T> node : getInnerEdge().getEdges()) {
			remaining.put(key(node.getData().getRow(), node.getData().getCol()), node);
		}
		while (!remaining.isEmpty()) {
			Node<T> cur = remaining.values().iterator().next();
			List<Node<T>> seq = new ArrayList<Node<T>>();
			List<double[]> values = new ArrayList<double[]>();
			while (cur != null) {
				// Removing the node before choosing the next one stops the walk from revisiting
				// it, so each edge node ends up in exactly one sequence.
				remaining.remove(key(cur.getData().getRow(), cur.getData().getCol()));
				seq.add(cur);
				// Coordinates are stored as {row, col} doubles, parallel to the node list.
				values.add(new double[] { cur.getData().getRow(), cur.getData().getCol() });
				Node<T> next = null;
				for (int[] d : STEPS) {
					next = remaining.get(key(cur.getData().getRow() + d[0], cur.getData().getCol() + d[1]));
					if (next != null) {
						break;
					}
				}
				cur = next;
			}
			result.put(seq, values);
		}
		return result;
	}

	private static final int[][] STEPS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}, {-1, -1}, {-1, 1}, {1, -1}, {1, 1}};

	private static long key(int row, int col) {
		// Row goes in the high 32 bits and column in the low 32; masking the column to 32 bits
		// keeps a negative column from flooding the row half, so (0, -1) and (-1, 0) get different
		// keys.
		return ((long) row << 32) ^ (col & 0xffffffffL);
	}

	public EigenVector getEigenVector() {
		return new AreaEigenVector<T>(this);
	}

	/** 本区域与 other 相接处的条带；diagonal 为 true 时斜向相接也算 */
	public Strip<T> getStrip(Area<T> other, boolean diagonal) {
		return new Strip<T>(this, other, diagonal);
	}

	private Node<T> at(Node<T> node, int[] d) {
		// A node built without a matrix has no neighbours, which makes it an inner edge node.
		NodeMatrix<T> matrix = node.getMatrix();
		return matrix == null ? null
				: matrix.findNodeByRowsCols(node.getData().getRow() + d[0], node.getData().getCol() + d[1]);
	}

	@Override
	public void print(String msg, String where) {
		System.out.println(msg + " @" + where + " " + childs);
	}

	@Override
	public Rectangle getExternalRectangle() {
		int[] b = bounds(childs);
		// Bounds are passed as min column, max column, min row, max row.
		return new Rectangle(b[2], b[3], b[0], b[1]);
	}

	@Override
	public void assertAreas(String label) {
		StringBuilder sb = new StringBuilder("[Area ").append(label).append("] size=").append(childs.size());
		if (!childs.isEmpty()) {
			int[] b = bounds(childs);
			sb.append(" rows=").append(b[0]).append("..").append(b[1])
					.append(" cols=").append(b[2]).append("..").append(b[3]);
		}
		sb.append(" levels=").append(getLevels())
				.append(" innerEdge=").append(getInnerEdge().getEdges().size())
				.append(" continuous=").append(assertAreaContinuity(1));
		System.out.println(sb);
	}

	@Override
	public boolean isNeighborPossible(Area<T> other) {
		// Empty areas never touch; this also avoids taking bounds of an empty list, which would
		// return only the sentinels.
		if (childs.isEmpty() || other.getChilds().isEmpty()) {
			return false;
		}
		int[] a = bounds(childs), b = bounds(other.getChilds());
		// Tests whether the bounding boxes overlap once each is grown by one cell: rows 0..2 and
		// 3..5 pass because 3 <= 2 + 1. Boxes that touch only at a corner also pass, so true means
		// adjacency is possible, not certain.
		return a[0] <= b[1] + 1 && b[0] <= a[1] + 1 && a[2] <= b[3] + 1 && b[2] <= a[3] + 1;
	}

	// minRow, maxRow, minCol, maxCol
	private static <T> int[] bounds(List<Node<T>> nodes) {
		// Sentinels let the first node set every bound; an empty list returns them unchanged.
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
	public synchronized Area<T> mergeArea(Area<T> other) {
		if (other == this) {
			return this;
		}
		synchronized (other) {
			for (Node<T> node : other.getChilds()) {
				childs.add(node);
				node.setArea(this);
			}
			// The absorbed area is emptied so that no node is listed twice; the object itself
			// stays usable but holds no nodes.
			other.getChilds().clear();
		}
		// -1 marks the emptied area; it is set after the lock on that area is released.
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
		// Uses 2^times bands, but never more bands than the extent, so no band is empty by
		// construction: times 3 on 5 rows gives 5 parts.
		int parts = Math.min(1 << times, len);
		TreeMap<Integer, List<Node<T>>> pieces = new TreeMap<Integer, List<Node<T>>>();
		for (Node<T> node : childs) {
			int v = (axis == 0 ? node.getData().getRow() : node.getData().getCol()) - min;
			// The band index is offset * parts / len. With len 10 and parts 4, offsets 0..2 go to
			// band 0, 3..4 to 1, 5..7 to 2 and 8..9 to 3.
			pieces.computeIfAbsent(v * parts / len, k -> new ArrayList<Node<T>>()).add(node);
		}
		// Bands with no nodes never appear. Building each band re-points its nodes to that band,
		// while this area's own list still holds them.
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
		for (Map.Entry<Integer, TreeSet<Integer>> e : rows.entrySet()) {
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
