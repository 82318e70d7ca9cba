/*
 * Both public methods run one loop that differs only in how a touching target is scored:
 * mergeNarrow by the target's size, mergeMark by how many of the sparse area's envelope edge nodes
 * the target owns. The sort and all merges happen while holding the lock of sparses, so code that
 * also synchronizes on that list never sees it half processed.
 */
package ai.calc.grid;

import ai.graph.Area;
import ai.graph.Node;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 把零散区域并入相接的目标区域；并入的零散区域从 sparses 中去掉，余下的是没有相接目标的。
 * 零散区域按其首点的位置依次处理（并行的 Mapper 加入的次序不定），得分相同时取先相接的目标，所以同一图片的结果不变
 */
public class MergeSparses<T> {

	/**
	 * 窄区域并入相接的目标中最大的一个
	 */
	public void mergeNarrow(List<Area<T>> targets, List<Area<T>> sparses) {
		merge(targets, sparses, false);
	}

	/**
	 * 标记区域的碎片并入与其共边最多的目标
	 */
	public void mergeMark(List<Area<T>> targets, List<Area<T>> sparses) {
		merge(targets, sparses, true);
	}

	private void merge(List<Area<T>> targets, List<Area<T>> sparses, boolean byBorder) {
		// An identity map used as a set, so targets are matched by reference and not by equals.
		Map<Area<T>, Boolean> isTarget = new IdentityHashMap<Area<T>, Boolean>();
		for (Area<T> t : targets) {
			isTarget.put(t, Boolean.TRUE);
		}
		synchronized (sparses) {
			// Sorting before iterating fixes the order of merges, and so which target a later
			// sparse area finds grown.
			sparses.sort(Comparator.comparingLong(MergeSparses::position));
			Iterator<Area<T>> it = sparses.iterator();
			while (it.hasNext()) {
				Area<T> sparse = it.next();
				Map<Area<T>, Integer> touching = new LinkedHashMap<Area<T>, Integer>();
				for (Node<T> node : sparse.getEnvelopeEdge().getEdges()) {
					Area<T> owner = node.getArea();
					// Nodes without an owner, the sparse area's own nodes and nodes of non-target
					// areas do not count.
					if (owner != null && owner != sparse && isTarget.containsKey(owner)) {
						touching.merge(owner, 1, Integer::sum);
					}
				}
				Area<T> best = null;
				// Starting at -1 lets the first touching target win even with a score of 0; the
				// strict comparison below keeps the earlier target on a tie.
				int bestScore = -1;
				for (Map.Entry<Area<T>, Integer> e : touching.entrySet()) {
					int score = byBorder ? e.getValue() : e.getKey().size();
					if (score > bestScore) {
						best = e.getKey();
						bestScore = score;
					}
				}
				if (best != null) {
					best.mergeArea(sparse);
					// Removing through the iterator changes the list during the loop without a
					// ConcurrentModificationException.
					it.remove();
				}
			}
		}
	}

	private static long position(Area<?> area) {
		// An empty area gets -1 and sorts first; otherwise the row fills the high 32 bits, e.g.
		// row 2, column 5 gives 2 * 2^32 + 5, so rows order before columns.
		return area.getChilds().isEmpty() ? -1
				: (long) area.getChilds().get(0).getData().getRow() << 32 | area.getChilds().get(0).getData().getCol();
	}
}
