package ai.utils.struct;

import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lowest common ancestors by binary lifting: each vertex keeps its ancestors 1, 2, 4, ... levels up,
 * so a query takes O(log n) after O(n log n) preparation. The tree is read once, in the constructor,
 * from root down; later changes to it are not seen.
 */
public class BinaryLiftingLCAFinder<V, E> implements LCA<V, E> {
	private final Map<V, Integer> depths = new HashMap<V, Integer>();
	/** ancestors.get(v).get(k): the ancestor 2^k levels above v, while there is one. */
	private final Map<V, List<V>> ancestors = new HashMap<V, List<V>>();

	public BinaryLiftingLCAFinder(Tree<V, E> tree, V root) {
		if (root == null || !tree.containsVertex(root)) {
			return;
		}
		final Deque<V> queue = new ArrayDeque<V>();
		depths.put(root, 0);
		ancestors.put(root, new ArrayList<V>());
		queue.add(root);
		while (!queue.isEmpty()) {
			final V v = queue.poll();
			for (V child : tree.getChildren(v)) {
				final List<V> up = new ArrayList<V>();
				up.add(v);
				for (int k = 0; k < ancestors.get(up.get(k)).size(); k++) {
					up.add(ancestors.get(up.get(k)).get(k));
				}
				depths.put(child, depths.get(v) + 1);
				ancestors.put(child, up);
				queue.add(child);
			}
		}
	}

	public V getLCA(V a, V b) {
		if (!depths.containsKey(a) || !depths.containsKey(b)) {
			return null;
		}
		if (depths.get(a) < depths.get(b)) {
			final V t = a;
			a = b;
			b = t;
		}
		// lift a to the depth of b
		int diff = depths.get(a) - depths.get(b);
		for (int k = 0; diff > 0; k++, diff >>= 1) {
			if ((diff & 1) != 0) {
				a = ancestors.get(a).get(k);
			}
		}
		if (a.equals(b)) {
			return a;
		}
		// lift both to just below their lowest common ancestor (a and b are at one depth, so
		// their lists are as long)
		for (int k = ancestors.get(a).size() - 1; k >= 0; k--) {
			if (k < ancestors.get(a).size() && !ancestors.get(a).get(k).equals(ancestors.get(b).get(k))) {
				a = ancestors.get(a).get(k);
				b = ancestors.get(b).get(k);
			}
		}
		return ancestors.get(a).get(0);
	}
}
