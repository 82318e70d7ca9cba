package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;

import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * The question-answering search: per cluster, the subtree of its ranked tree spanning the nodes the
 * question's keywords match (see ClusterTreeSearch) together with what hangs below them, the answer:
 * the descendants of the matched nodes, breadth-first (children in ascending uid order), at most
 * ANSWER_LIMIT of them.
 */
public class QATreeSearch extends ClusterTreeSearch {

	/** The most vertices added below the matched nodes. */
	static final int ANSWER_LIMIT = 64;

	public QATreeSearch(InputProximityMatcher<? super String> matcher, ClusterRankDAO dao) {
		super(matcher, dao);
	}

	@Override
	protected void extend(Tree<Integer, EdgeData> tree, List<Integer> matched, Set<Integer> vertices) {
		Deque<Integer> queue = new ArrayDeque<Integer>(matched);
		int added = 0;
		while (!queue.isEmpty() && added < ANSWER_LIMIT) {
			List<Integer> children = new ArrayList<Integer>(tree.getChildren(queue.poll()));
			Collections.sort(children);
			for (Integer child : children) {
				if (added < ANSWER_LIMIT && vertices.add(child)) {
					added++;
					queue.add(child);
				}
			}
		}
	}
}
