package ai.calc.graph;

import ai.graph.Area;
import ai.graph.Node;
import ai.graph.Tuple;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Narrow parts of an area. The depth of a node is 1 on the inner edge and one more each step inwards
 * (a step goes to one of the 8 neighbours); the cores are the connected groups of nodes deeper than
 * width / 2. The nodes farther than width / 2 steps from every core lie where the area is narrower
 * than width: necks and thin strips.
 */
public class NarrowCalc {

	private static final int[][] STEPS = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 }, { -1, -1 }, { -1, 1 }, { 1, -1 }, { 1, 1 } };

	/** The cores of the area for the width. */
	public List<Set<Node<Integer>>> getCores(Area<Integer> area, double width) {
		Map<Long, Node<Integer>> index = index(area.getChilds());
		Map<Node<Integer>, int[]> depth = grow(index, Collections.singletonList(area.getInnerEdge().getEdges()),
				Integer.MAX_VALUE);
		List<Node<Integer>> deep = new ArrayList<Node<Integer>>();
		for (Map.Entry<Node<Integer>, int[]> e : depth.entrySet()) {
			if (e.getValue()[1] + 1 > width / 2) {
				deep.add(e.getKey());
			}
		}
		return components(deep);
	}

	/**
	 * The narrow parts of the area, each a connected group of nodes as (x, y, value), listed under
	 * each inner edge sequence (Area.getSequence) that runs through them; sequences without narrow
	 * parts are left out.
	 */
	public Map<List<Node<Integer>>, List<Set<Tuple<Integer>>>> getNarrows(Area<Integer> area, double width) {
		Map<Node<Integer>, int[]> opened = grow(index(area.getChilds()), getCores(area, width), (int) (width / 2));
		List<Node<Integer>> narrow = new ArrayList<Node<Integer>>();
		for (Node<Integer> node : area.getChilds()) {
			if (!opened.containsKey(node)) {
				narrow.add(node);
			}
		}
		List<Set<Node<Integer>>> parts = components(narrow);
		Map<List<Node<Integer>>, List<Set<Tuple<Integer>>>> result = new LinkedHashMap<List<Node<Integer>>, List<Set<Tuple<Integer>>>>();
		for (List<Node<Integer>> sequence : area.getSequence().keySet()) {
			List<Set<Tuple<Integer>>> along = new ArrayList<Set<Tuple<Integer>>>();
			for (Set<Node<Integer>> part : parts) {
				if (!Collections.disjoint(part, sequence)) {
					Set<Tuple<Integer>> tuples = new LinkedHashSet<Tuple<Integer>>();
					for (Node<Integer> node : part) {
						tuples.add(new Tuple<Integer>(node.getAbsolute_x(), node.getAbsolute_y(), node.getData().getValue()));
					}
					along.add(tuples);
				}
			}
			if (!along.isEmpty()) {
				result.put(sequence, along);
			}
		}
		return result;
	}

	/**
	 * Breadth-first growth over the indexed nodes from the seed groups at once, at most maxSteps
	 * steps: each node reached gets {index of the group that reached it first, steps}.
	 */
	static Map<Node<Integer>, int[]> grow(Map<Long, Node<Integer>> index, List<? extends Set<Node<Integer>>> seeds, int maxSteps) {
		Map<Node<Integer>, int[]> reached = new HashMap<Node<Integer>, int[]>();
		Deque<Node<Integer>> queue = new ArrayDeque<Node<Integer>>();
		for (int label = 0; label < seeds.size(); label++) {
			for (Node<Integer> node : seeds.get(label)) {
				if (reached.putIfAbsent(node, new int[] { label, 0 }) == null) {
					queue.add(node);
				}
			}
		}
		while (!queue.isEmpty()) {
			Node<Integer> node = queue.poll();
			int[] mark = reached.get(node);
			for (int[] d : STEPS) {
				Node<Integer> next = index.get(key(node.getAbsolute_y() + d[0], node.getAbsolute_x() + d[1]));
				if (mark[1] < maxSteps && next != null && !reached.containsKey(next)) {
					reached.put(next, new int[] { mark[0], mark[1] + 1 });
					queue.add(next);
				}
			}
		}
		return reached;
	}

	/** The connected groups of the nodes. */
	static List<Set<Node<Integer>>> components(List<Node<Integer>> nodes) {
		Map<Long, Node<Integer>> index = index(nodes);
		List<Set<Node<Integer>>> result = new ArrayList<Set<Node<Integer>>>();
		Set<Node<Integer>> seen = new LinkedHashSet<Node<Integer>>();
		for (Node<Integer> node : nodes) {
			if (!seen.contains(node)) {
				Set<Node<Integer>> part = new LinkedHashSet<Node<Integer>>(
						grow(index, Collections.singletonList(Collections.singleton(node)), Integer.MAX_VALUE).keySet());
				seen.addAll(part);
				result.add(part);
			}
		}
		return result;
	}

	static Map<Long, Node<Integer>> index(List<Node<Integer>> nodes) {
		Map<Long, Node<Integer>> index = new HashMap<Long, Node<Integer>>();
		for (Node<Integer> node : nodes) {
			index.put(key(node.getAbsolute_y(), node.getAbsolute_x()), node);
		}
		return index;
	}

	private static long key(int y, int x) {
		return ((long) y << 32) ^ (x & 0xffffffffL);
	}
}
