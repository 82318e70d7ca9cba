package ai.simulate.localtree;

import ai.dao.asynchron.StructProbEntry;
import ai.index.rank.dao.ClusterRankDAO;
import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;
import ai.simulate.montecarlo.TrackingMonteCarloSimulator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the structures of a prompt (a question) given in pieces whose ids are node uids, as
 * StackingLocalTreeFinder does for sentences, but over the nodes of all the pieces together: the
 * prompt has one group (see ClusterTreeFinder), the one of the cluster holding most of its nodes.
 */
public class PromptLocalTreeFinder extends StackingLocalTreeFinder {

	public PromptLocalTreeFinder(Collection<Integer> nodes, ClusterRankDAO dao, TrackingMonteCarloSimulator simulator) {
		super(nodes, dao, simulator);
	}

	/**
	 * Every structure simulated over the prompt's group with its share, most frequent first; empty
	 * when no cluster holds two of its nodes.
	 */
	@Override
	public Collection<StructProbEntry> findTrees(List<SubstitutionString> items) throws IOException {
		final List<Integer> uids = new ArrayList<Integer>();
		for (SubstitutionString item : items) {
			uids.addAll(SubstitutionUtil.substitutedStringtoUidList(item));
		}
		final Map<Integer, List<Integer>> groups = groups(uids);
		final Map<Integer, Double> votes = new HashMap<Integer, Double>();
		vote(groups, 1, votes);
		final List<Integer> group = choose(groups, votes);
		final List<StructProbEntry> result = new ArrayList<StructProbEntry>();
		if (group != null) {
			for (Map.Entry<String, Double> e : simulate(group).entrySet()) {
				result.add(new StructProbEntry(e.getKey(), e.getValue()));
			}
		}
		return result;
	}
}
