package ai.simulate.localtree;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.DBIndexedFrequencyTable;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructProbEntry;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.asynchron.WordStructProbEntry;
import ai.index.BaseIndex;
import ai.index.DictZindex;
import ai.index.rank.dao.ClusterRankDAO;
import ai.learn.struct.EncodingTreeUtil;
import ai.learning.text.SubstitutionString;
import ai.simulate.montecarlo.TrackingMonteCarloSimulator;
import ai.utils.LinkedTree;
import ai.utils.NodeConverter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the structures of sentences whose ids are dictionary words (dids, as
 * SubstitutionUtil.parallelFuzzySubstituteDict makes them), weighing the structures simulated on
 * the cluster trees (see ClusterTreeFinder) with what the structure tables learnt.
 * <p>
 * Each word is taken as one of the category's nodes that hold it (DictZindex): the one in the
 * cluster with the highest vote over all the sentences given together, where each of a sentence's
 * words gives each cluster of its candidate nodes the sentence's weight divided by its number of
 * candidates (then the lowest uid). Of the groups of a sentence the one whose words
 * (ai_struct_word_prob, dids in ascending order) are most probable is taken, then as ClusterTreeFinder
 * takes them.
 * </p>
 * <p>
 * Of the structures simulated over the group, with shares p, the one most probable given its nodes
 * is taken: (f + p) / (max(F, sum of f) + 1), f being a structure's frequency
 * (the IndexedFrequencyTable), F the frequency of the nodes (ai_struct_node_freq, uids in ascending
 * order) and the sum over the structures simulated; the simulation so counts as one more sentence.
 * The kid of the entry is the structure's key when the table is a DBIndexedFrequencyTable holding it,
 * -1 otherwise.
 * </p>
 */
public class ProbablisticLocalTreeFinder extends ClusterTreeFinder {

	protected String dbFreq = "aitmp";

	private final StructWordProbTable wordTable;
	private final StructNodeFreqTable nodeTable;
	private final IndexedFrequencyTable<Double> structFreq;
	private final DictZindex lookup = new DictZindex();

	public ProbablisticLocalTreeFinder(StructWordProbTable wordTable, StructNodeFreqTable nodeTable, Collection<Integer> nodes,
			ClusterRankDAO dao, IndexedFrequencyTable<Double> structFreq, TrackingMonteCarloSimulator simulator) {
		super(nodes, dao, simulator);
		this.wordTable = wordTable;
		this.nodeTable = nodeTable;
		this.structFreq = structFreq;
	}

	/**
	 * One WordStructProbEntry per item; kid -1, no encoding, probability 0 and no nodes (the item's
	 * words kept) when no structure was found.
	 */
	public List<WordStructProbEntry> findTrees(List<SubstitutionString> items, List<Double> weights) throws IOException {
		final List<List<Integer>> dids = new ArrayList<List<Integer>>();
		final Map<Integer, List<Integer>> candidates = new HashMap<Integer, List<Integer>>();
		final Map<Integer, Double> votes = new HashMap<Integer, Double>();
		for (int i = 0; i < items.size(); i++) {
			final List<Integer> words = new ArrayList<Integer>();
			for (Integer did : items.get(i).getSubsitutionPositions().values()) {
				if (!words.contains(did)) {
					words.add(did);
				}
			}
			dids.add(words);
			for (Integer did : words) {
				final List<Integer> holders = candidatesOf(did, candidates);
				for (Integer uid : holders) {
					final int id = clusterOf(uid);
					final Double vote = votes.get(id);
					votes.put(id, (vote == null ? 0 : vote) + weights.get(i) / holders.size());
				}
			}
		}

		final List<WordStructProbEntry> result = new ArrayList<WordStructProbEntry>();
		final IConn conn = new Conn(dbFreq);
		try {
			for (List<Integer> words : dids) {
				// the node taken for each word, and the words of each node, in the order of the text
				final List<Integer> uids = new ArrayList<Integer>();
				final Map<Integer, Integer> wordOf = new HashMap<Integer, Integer>();
				for (Integer did : words) {
					Integer best = null;
					for (Integer uid : candidatesOf(did, candidates)) {
						if (best == null || votes.get(clusterOf(uid)) > votes.get(clusterOf(best))) {
							best = uid;
						}
					}
					if (best != null && !wordOf.containsKey(best)) {
						uids.add(best);
						wordOf.put(best, did);
					}
				}

				Map.Entry<Integer, List<Integer>> group = null;
				double groupProb = 0;
				for (Map.Entry<Integer, List<Integer>> e : groups(uids).entrySet()) {
					if (e.getValue().size() < 2) {
						continue;
					}
					final double prob = wordTable.getProbability(sorted(wordsOf(e.getValue(), wordOf)), conn);
					if (group == null || prob > groupProb || (prob == groupProb && byVote(votes).compare(e, group) < 0)) {
						group = e;
						groupProb = prob;
					}
				}
				if (group == null) {
					result.add(new WordStructProbEntry(-1, null, 0, Collections.<Integer> emptyList(), words));
					continue;
				}

				final Map.Entry<String, Double> best = mostProbable(group.getValue(), conn);
				long kid = -1;
				if (structFreq instanceof DBIndexedFrequencyTable) {
					final Long key = ((DBIndexedFrequencyTable<Double>) structFreq).getKeys(Collections.singletonList(best.getKey()))
							.get(best.getKey());
					kid = key == null ? -1 : key;
				}
				result.add(new WordStructProbEntry(kid, best.getKey(), best.getValue(), group.getValue(),
						wordsOf(group.getValue(), wordOf)));
			}
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			BaseIndex.closeConnection(conn);
		}
		return result;
	}

	/** The category's nodes that count and hold the did, ascending; remembered in candidates. */
	private List<Integer> candidatesOf(Integer did, Map<Integer, List<Integer>> candidates) throws IOException {
		List<Integer> result = candidates.get(did);
		if (result == null) {
			result = new ArrayList<Integer>();
			for (Integer uid : lookup.getNidByDid(did)) {
				if (clusterOf(uid) != -1) {
					result.add(uid);
				}
			}
			Collections.sort(result);
			candidates.put(did, result);
		}
		return result;
	}

	private static List<Integer> wordsOf(List<Integer> uids, Map<Integer, Integer> wordOf) {
		final List<Integer> words = new ArrayList<Integer>();
		for (Integer uid : uids) {
			words.add(wordOf.get(uid));
		}
		return words;
	}

	private static List<Integer> sorted(Collection<Integer> ids) {
		final List<Integer> result = new ArrayList<Integer>(ids);
		Collections.sort(result);
		return result;
	}

	/**
	 * The structure over the group most probable given its nodes (see the class) with that
	 * probability.
	 */
	private Map.Entry<String, Double> mostProbable(List<Integer> group, IConn conn) throws IOException, SQLException {
		final Map<String, Double> shares = simulate(group);
		final Map<String, Double> freqs = structFreq.getFrequency(new ArrayList<String>(shares.keySet()));
		double sum = 0;
		for (Double f : freqs.values()) {
			sum += f;
		}
		final double norm = Math.max(nodeTable.getFrequency(sorted(group), conn), sum) + 1;
		Map.Entry<String, Double> best = null;
		for (Map.Entry<String, Double> e : shares.entrySet()) {
			final Double f = freqs.get(e.getKey());
			final double prob = ((f == null ? 0 : f) + e.getValue()) / norm;
			if (best == null || prob > best.getValue()) {
				best = new SimpleImmutableEntry<String, Double>(e.getKey(), prob);
			}
		}
		return best;
	}

	/** The entries of findTrees(items, weights) that have a structure, each item weighing 1. */
	public Collection<StructProbEntry> findTrees(List<SubstitutionString> items) throws IOException {
		final List<StructProbEntry> result = new ArrayList<StructProbEntry>();
		for (WordStructProbEntry e : findTrees(items, Collections.nCopies(items.size(), 1.0))) {
			if (e.getEncoding() != null) {
				result.add(e);
			}
		}
		return result;
	}

	/**
	 * The most probable structure (as in findTrees(items, weights)) of the group taken of each item's
	 * nodes as ClusterTreeFinder takes them, each item weighing 1.
	 */
	public Collection<LinkedTree> findTrees(List<SubstitutionString> items, NodeConverter<SubstitutionString> converter)
			throws IOException {
		final List<Map<Integer, List<Integer>>> groups = new ArrayList<Map<Integer, List<Integer>>>();
		final Map<Integer, Double> votes = new HashMap<Integer, Double>();
		for (SubstitutionString item : items) {
			final Map<Integer, List<Integer>> g = groups(converter.toNodes(item));
			vote(g, 1, votes);
			groups.add(g);
		}
		final List<LinkedTree> result = new ArrayList<LinkedTree>();
		final IConn conn = new Conn(dbFreq);
		try {
			for (Map<Integer, List<Integer>> g : groups) {
				final List<Integer> group = choose(g, votes);
				if (group != null) {
					result.add(LinkedTree.asLinkedTree(toTree(mostProbable(group, conn).getKey())));
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			BaseIndex.closeConnection(conn);
		}
		return result;
	}

	/**
	 * f / max(F, f) with f the frequency of the structure (written with its children in ascending
	 * uid order) and F the frequency of its nodes; 0 when f is.
	 */
	public double findFrequency(String encoding) {
		final IConn conn = new Conn(dbFreq);
		try {
			final String struct = canonical(encoding);
			final Double f = structFreq.getFrequency(Collections.singletonList(struct)).get(struct);
			if (f == null || f == 0) {
				return 0;
			}
			return f / Math.max(nodeTable.getFrequency(EncodingTreeUtil.encoding2NodeList(struct), conn), f);
		} catch (SQLException | IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		} finally {
			BaseIndex.closeConnection(conn);
		}
	}
}
