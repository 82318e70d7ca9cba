package ai.utils;

import ai.edge.impl.EdgeData;
import ai.keywords.SubstitutionUtil;

import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree of node uids in which every vertex is itself a LinkedTree: the subtree below it. Children
 * are in ascending uid order.
 */
public class LinkedTree {
	private final int uid;
	private final List<LinkedTree> childs = new ArrayList<LinkedTree>();

	private LinkedTree(int uid) {
		this.uid = uid;
	}

	/**
	 * The tree from its root down; null for a tree without root.
	 */
	public static LinkedTree asLinkedTree(Tree<Integer, EdgeData> tree) {
		return tree.getRoot() == null ? null : copy(tree, tree.getRoot());
	}

	private static LinkedTree copy(Tree<Integer, EdgeData> tree, Integer vertex) {
		LinkedTree result = new LinkedTree(vertex);
		List<Integer> children = new ArrayList<Integer>(tree.getChildren(vertex));
		Collections.sort(children);
		for (Integer child : children) {
			result.childs.add(copy(tree, child));
		}
		return result;
	}

	/**
	 * The plain text of the root (its name, see SubstitutionUtil.getPlainText); the uid when the
	 * node hash has none.
	 */
	public String getName() {
		String text = SubstitutionUtil.getPlainText(uid);
		return text == null ? String.valueOf(uid) : text;
	}

	/** The uids of the tree, root first, each vertex before its children (pre-order). */
	public List<Integer> getNodes() {
		List<Integer> nodes = new ArrayList<Integer>();
		collect(nodes);
		return nodes;
	}

	private void collect(List<Integer> nodes) {
		nodes.add(uid);
		for (LinkedTree child : childs) {
			child.collect(nodes);
		}
	}

	/** The subtrees below the root, in ascending uid order of their roots. */
	public List<LinkedTree> getChilds() {
		return Collections.unmodifiableList(childs);
	}

	/**
	 * One pair per edge of the tree (parent to child), in pre-order of the children: the path from
	 * the root down to the parent -&gt; the subtree of the child, cut to its first limit vertices in
	 * breadth-first order. Empty when limit is below 1. The trees of the pairs are new ones.
	 */
	public Map<LinkedTree, LinkedTree> splitTree(int limit) {
		Map<LinkedTree, LinkedTree> result = new LinkedHashMap<LinkedTree, LinkedTree>();
		if (limit >= 1) {
			split(new ArrayList<Integer>(), limit, result);
		}
		return result;
	}

	private void split(List<Integer> path, int limit, Map<LinkedTree, LinkedTree> result) {
		path.add(uid);
		for (LinkedTree child : childs) {
			result.put(chain(path), child.cut(limit));
			child.split(path, limit, result);
		}
		path.remove(path.size() - 1);
	}

	/** The path as a tree: each uid the only child of the one before. */
	private static LinkedTree chain(List<Integer> path) {
		LinkedTree root = new LinkedTree(path.get(0));
		LinkedTree last = root;
		for (int i = 1; i < path.size(); i++) {
			LinkedTree next = new LinkedTree(path.get(i));
			last.childs.add(next);
			last = next;
		}
		return root;
	}

	/** A copy of this tree holding its first limit vertices in breadth-first order. */
	private LinkedTree cut(int limit) {
		LinkedTree root = new LinkedTree(uid);
		List<LinkedTree> originals = new ArrayList<LinkedTree>();
		List<LinkedTree> copies = new ArrayList<LinkedTree>();
		originals.add(this);
		copies.add(root);
		int count = 1;
		for (int i = 0; i < originals.size() && count < limit; i++) {
			for (LinkedTree child : originals.get(i).childs) {
				if (count == limit) {
					break;
				}
				LinkedTree copy = new LinkedTree(child.uid);
				copies.get(i).childs.add(copy);
				originals.add(child);
				copies.add(copy);
				count++;
			}
		}
		return root;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder().append(uid);
		for (LinkedTree child : childs) {
			sb.append('(').append(child).append(')');
		}
		return sb.toString();
	}
}
