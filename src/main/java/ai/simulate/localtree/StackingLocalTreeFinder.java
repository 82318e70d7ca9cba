package ai.simulate.localtree;

import ai.dao.asynchron.StructProbEntry;
import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;
import ai.simulate.montecarlo.TrackingMonteCarloSimulator;
import ai.utils.LinkedTree;
import ai.utils.NodeConverter;

import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the structures of sentences whose ids are node uids (as
 * SubstitutionUtil.parallelFuzzySubstitution makes them) on the cluster trees alone (see
 * ClusterTreeFinder): the probability of a structure is its share of the simulation over the group
 * taken of the sentence's nodes.
 */
public class StackingLocalTreeFinder extends ClusterTreeFinder {

	public StackingLocalTreeFinder(Collection<Integer> nodes, ClusterRankDAO dao, TrackingMonteCarloSimulator simulator) {
		super(nodes, dao, simulator);
	}

	/** The group taken of each item's nodes (null when none), the items weighing as given. */
	private List<List<Integer>> chooseGroups(List<Integer>[] uids, List<Double> weights) throws IOException {
		final List<Map<Integer, List<Integer>>> groups = new ArrayList<Map<Integer, List<Integer>>>();
		final Map<Integer, Double> votes = new HashMap<Integer, Double>();
		for (int i = 0; i < uids.length; i++) {
			final Map<Integer, List<Integer>> g = groups(uids[i]);
			vote(g, weights.get(i), votes);
			groups.add(g);
		}
		final List<List<Integer>> result = new ArrayList<List<Integer>>();
		for (Map<Integer, List<Integer>> g : groups) {
			result.add(choose(g, votes));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static List<Integer>[] uidsOf(List<SubstitutionString> items) {
		final List<Integer>[] uids = new List[items.size()];
		for (int i = 0; i < uids.length; i++) {
			uids[i] = SubstitutionUtil.substitutedStringtoUidList(items.get(i));
		}
		return uids;
	}

	/**
	 * One entry per item: its most probable structure with its share, or no encoding and 0 when none
	 * was found.
	 */
	public List<StructProbEntry> findTrees(List<SubstitutionString> items, List<Double> weights) throws IOException {
		final List<StructProbEntry> result = new ArrayList<StructProbEntry>();
		for (List<Integer> group : chooseGroups(uidsOf(items), weights)) {
			if (group == null) {
				result.add(new StructProbEntry(null, 0));
			} else {
				final Map.Entry<String, Double> top = simulate(group).entrySet().iterator().next();
				result.add(new StructProbEntry(top.getKey(), top.getValue()));
			}
		}
		return result;
	}

	/**
	 * Every structure simulated for each item, with its share (so that the shares of one item add up
	 * to 1), item after item; each item weighs 1.
	 */
	public Collection<StructProbEntry> findTrees(List<SubstitutionString> items) throws IOException {
		final List<StructProbEntry> result = new ArrayList<StructProbEntry>();
		for (List<Integer> group : chooseGroups(uidsOf(items), Collections.nCopies(items.size(), 1.0))) {
			if (group != null) {
				for (Map.Entry<String, Double> e : simulate(group).entrySet()) {
					result.add(new StructProbEntry(e.getKey(), e.getValue()));
				}
			}
		}
		return result;
	}

	/** The most probable structure of each item for which one is found; each item weighs 1. */
	@SuppressWarnings("unchecked")
	public Collection<LinkedTree> findTrees(List<SubstitutionString> items, NodeConverter<SubstitutionString> converter)
			throws IOException {
		final List<Integer>[] uids = new List[items.size()];
		for (int i = 0; i < uids.length; i++) {
			uids[i] = converter.toNodes(items.get(i));
		}
		final List<LinkedTree> result = new ArrayList<LinkedTree>();
		for (List<Integer> group : chooseGroups(uids, Collections.nCopies(items.size(), 1.0))) {
			if (group != null) {
				result.add(LinkedTree.asLinkedTree(toTree(simulate(group).keySet().iterator().next())));
			}
		}
		return result;
	}

	/** The most probable structure of each item for which one is found, as a tree, in order. */
	public Collection<Tree<Integer, EdgeData>> simulateTrees(List<SubstitutionString> items, List<Double> weights)
			throws IOException {
		final List<Tree<Integer, EdgeData>> result = new ArrayList<Tree<Integer, EdgeData>>();
		for (List<Integer> group : chooseGroups(uidsOf(items), weights)) {
			if (group != null) {
				result.add(toTree(simulate(group).keySet().iterator().next()));
			}
		}
		return result;
	}

	/**
	 * The share of the structure (written with its children in ascending uid order) in a simulation
	 * over its nodes; 0 when they do not all count in one cluster.
	 */
	public double findFrequency(String encoding) {
		try {
			final List<Integer> uids = preOrder(encoding);
			final Map<Integer, List<Integer>> groups = groups(uids);
			if (groups.size() != 1 || groups.values().iterator().next().size() != uids.size()) {
				return 0;
			}
			final Double share = simulate(uids).get(canonical(encoding));
			return share == null ? 0 : share;
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
