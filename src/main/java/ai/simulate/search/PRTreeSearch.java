package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;

import edu.uci.ics.jung.graph.Tree;

import java.util.List;
import java.util.Set;

/**
 * The ranked-path search (diagnosis of product logs): per cluster, the subtree of its ranked tree
 * spanning the nodes the keywords match (see ClusterTreeSearch), with, below each matched node, its
 * ranked path: from the node, the child whose edge from it weighs most (the "freq" attribute of the
 * ranked tree; a missing weight counts 0; of equal weights the lowest uid), then that child's, down
 * to a leaf, at most PATH_LIMIT vertices per matched node. D is the kind of ClusterRankDAO read.
 */
public class PRTreeSearch<D extends ClusterRankDAO> extends ClusterTreeSearch {

	/** The most vertices added below one matched node. */
	static final int PATH_LIMIT = 64;

	public PRTreeSearch(InputProximityMatcher<? super String> matcher, D dao) {
		super(matcher, dao);
	}

	@Override
	protected void extend(Tree<Integer, EdgeData> tree, List<Integer> matched, Set<Integer> vertices) {
		for (Integer uid : matched) {
			Integer v = uid;
			for (int added = 0; added < PATH_LIMIT; added++) {
				Integer best = null;
				double bestWeight = 0;
				for (Integer child : tree.getChildren(v)) {
					double w = weight(tree.getParentEdge(child));
					if (best == null || w > bestWeight || (w == bestWeight && child < best)) {
						best = child;
						bestWeight = w;
					}
				}
				if (best == null) {
					break;
				}
				vertices.add(best);
				v = best;
			}
		}
	}

	private static double weight(EdgeData edge) {
		Object w = edge == null ? null : edge.get("freq");
		return w instanceof Number ? ((Number) w).doubleValue() : 0;
	}
}
