package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;

import edu.uci.ics.jung.graph.Tree;

import java.util.List;
import java.util.Set;

/**
 * The knowledge-graph search: per cluster, the subtree of its ranked tree spanning the nodes the
 * keywords match (see ClusterTreeSearch), as it is.
 */
public class KGTreeSearch extends ClusterTreeSearch {

	public KGTreeSearch(InputProximityMatcher<? super String> matcher, ClusterRankDAO dao) {
		super(matcher, dao);
	}

	@Override
	protected void extend(Tree<Integer, EdgeData> tree, List<Integer> matched, Set<Integer> vertices) {
	}
}
