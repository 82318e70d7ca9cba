/*
 * Finds the two sides of the seam between two areas: the nodes of each area that touch a node of
 * the other, by side or, when diagonal is set, also by corner. getSupportVector summarizes the
 * seam as counts and mean values, seen from either area.
 */
package ai.grid;

import ai.eigens.EigenVector;
import ai.graph.Area;
import ai.graph.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 两个区域相接处的条带：a 中与 b 相邻的点、b 中与 a 相邻的点（上下左右相邻；diagonal 为 true 时斜向也算）
 */
public class Strip<T> {

	private static final int[][] SIDES = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
	private static final int[][] CORNERS = {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}};

	private final Area<T> a;
	private final List<Node<T>> sideA;
	private final List<Node<T>> sideB;

	public Strip(Area<T> a, Area<T> b, boolean diagonal) {
		this.a = a;
		this.sideA = touching(a, b, diagonal);
		this.sideB = touching(b, a, diagonal);
	}

	private static <T> List<Node<T>> touching(Area<T> from, Area<T> to, boolean diagonal) {
		// The other area's positions are hashed by row and column, so each touch test is a lookup
		// instead of a scan.
		Map<Long, Node<T>> others = new HashMap<Long, Node<T>>();
		for (Node<T> node : to.getChilds()) {
			others.put(key(node.getData().getRow(), node.getData().getCol()), node);
		}
		Set<Node<T>> result = new LinkedHashSet<Node<T>>();
		for (Node<T> node : from.getChilds()) {
			// Corners are tried only when diagonal is true and no side touch was found.
			if (touches(node, others, SIDES) || (diagonal && touches(node, others, CORNERS))) {
				result.add(node);
			}
		}
		// The linked set drops repeats and keeps the order of from.getChilds().
		return new ArrayList<Node<T>>(result);
	}

	private static <T> boolean touches(Node<T> node, Map<Long, Node<T>> others, int[][] dirs) {
		for (int[] d : dirs) {
			if (others.containsKey(key(node.getData().getRow() + d[0], node.getData().getCol() + d[1]))) {
				return true;
			}
		}
		return false;
	}

	private static long key(int row, int col) {
		// Row goes in the high 32 bits, column in the low. Masking the column keeps a negative
		// column, such as a step of -1 from column 0, from spilling sign bits over the row, so
		// distinct positions get distinct keys.
		return ((long) row << 32) ^ (col & 0xffffffffL);
	}

	/**
	 * 以 ref 一侧为准的条带特征：{ref 一侧的点数, 另一侧的点数, ref 一侧的平均值, 另一侧的平均值}
	 * （ref 不是 a 时按 b 一侧算；非数值的值按 0 计）
	 */
	public EigenVector getSupportVector(Area<T> ref) {
		// Any ref other than a, including an unrelated area, is treated as b.
		List<Node<T>> own = ref == a ? sideA : sideB;
		List<Node<T>> opposite = ref == a ? sideB : sideA;
		return new EigenVector(new double[] { own.size(), opposite.size(), mean(own), mean(opposite) });
	}

	private static <T> double mean(List<Node<T>> nodes) {
		if (nodes.isEmpty()) {
			return 0;
		}
		double sum = 0;
		for (Node<T> node : nodes) {
			T v = node.getData().getValue();
			if (v instanceof Number) {
				sum += ((Number) v).doubleValue();
			}
		}
		// Non-numeric values add 0 but still count in the divisor; for example, values 4 and "x"
		// give a mean of 2.
		return sum / nodes.size();
	}
}
