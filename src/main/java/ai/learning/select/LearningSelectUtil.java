package ai.learning.select;

import ai.bean.joins.FactorGraph;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;
import ai.utils.joins.BracketUtil;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The structures a phrase may have, weighed by the factor graph of a node built like it.
 * <p>
 * A structure over the leaves of a graph is written as the encodings of the root's parts, e.g.
 * "((热)(带))(鳖)" (with the root's bracket around it, "(((热)(带))(鳖))", it reads the same). Each
 * vertex of it (the root, each part and each leaf) with the text t of its leaves adds w * ln(1 + f(t))
 * to its weight: f the frequency of t (0 when the table has none), w the graph's factor of its span,
 * as in SingleSelectHybridTreeSelector.
 * </p>
 */
public class LearningSelectUtil {

	/**
	 * The factor graph of each node of the node hash (UniHash), by uid in the order given: its
	 * leaves are the nodes its bitmap groups resolve to, in order (a member without hash row, such
	 * as an edge, and a member cycle add nothing), and the node and each hybrid part have the factor
	 * of their uid (a node without leaves is left out).
	 */
	public static Map<Integer, FactorGraph> loadBaseFactorGraphs(List<Integer> uids, FactorsDao dao) {
		final UniHash hash = new UniHash();
		final Map<Integer, FactorGraph> graphs = new LinkedHashMap<Integer, FactorGraph>();
		for (Integer uid : uids) {
			final List<String> leaves = new ArrayList<String>();
			final Map<List<Integer>, Integer> parts = new HashMap<List<Integer>, Integer>();
			expand(uid, hash, leaves, parts, new HashSet<Integer>());
			if (leaves.isEmpty()) {
				continue;
			}
			final List<String> keys = new ArrayList<String>();
			for (Integer part : parts.values()) {
				keys.add(part.toString());
			}
			final Map<String, Double> factors = dao.getFactors(keys);
			final Map<List<Integer>, Double> bySpan = new HashMap<List<Integer>, Double>();
			for (Map.Entry<List<Integer>, Integer> e : parts.entrySet()) {
				final Double factor = factors.get(e.getValue().toString());
				if (factor != null) {
					bySpan.put(e.getKey(), factor);
				}
			}
			graphs.put(uid, new FactorGraph(leaves, bySpan));
		}
		return graphs;
	}

	/** Adds the leaves of uid, and the span of it and of its parts (the innermost uid of a span). */
	private static void expand(int uid, UniHash hash, List<String> leaves, Map<List<Integer>, Integer> parts, Set<Integer> path) {
		final UniHashEntry entry = hash.findByUid(uid);
		if (entry == null || !path.add(uid)) {
			return;
		}
		final int from = leaves.size();
		final String[] members = entry.getBriefEncoding().split(",");
		if (members.length == 1 && members[0].trim().equals(String.valueOf(uid))) {
			leaves.add(entry.getPlainText());
		} else {
			for (String member : members) {
				expand(Integer.parseInt(member.trim()), hash, leaves, parts, path);
			}
		}
		path.remove(uid);
		if (leaves.size() > from) {
			parts.putIfAbsent(Arrays.asList(from, leaves.size()), uid);
		}
	}

	/** Every structure over the graph's leaves with its weight, heaviest first. */
	public static Map<String, Double> getStructuralOptions(FactorGraph graph, IndexedFrequencyTable<Double> freqTable) {
		final int n = graph.getLeaves().size();
		final Map<String, Double> freqs = freqTable.getFrequency(spanTexts(graph));
		final List<Map.Entry<String, Double>> options = new ArrayList<Map.Entry<String, Double>>();
		for (String encoding : n == 1 ? subtrees(graph.getLeaves(), 0, 1) : forests(graph.getLeaves(), 0, n, true)) {
			options.add(new SimpleImmutableEntry<String, Double>(encoding, weight(graph, encoding, freqs)));
		}
		Collections.sort(options, (a, b) -> Double.compare(b.getValue(), a.getValue()));
		final Map<String, Double> result = new LinkedHashMap<String, Double>();
		for (Map.Entry<String, Double> e : options) {
			result.put(e.getKey(), e.getValue());
		}
		return result;
	}

	/**
	 * The weight of the structure over the graph's leaves.
	 * 
	 * @throws IllegalArgumentException when its leaves are not the graph's, in order
	 */
	public static double calculateFactorWeight(FactorGraph graph, String encoding, IndexedFrequencyTable<Double> freqTable) {
		return weight(graph, encoding, freqTable.getFrequency(spanTexts(graph)));
	}

	private static double weight(FactorGraph graph, String encoding, Map<String, Double> freqs) {
		final List<int[]> spans = new ArrayList<int[]>();
		if (spans(encoding, 0, graph.getLeaves(), spans) != graph.getLeaves().size()) {
			throw new IllegalArgumentException("Not a structure of " + graph.getLeaves() + ": " + encoding);
		}
		double weight = 0;
		for (int[] span : spans) {
			final Double f = freqs.get(String.join("", graph.getLeaves().subList(span[0], span[1])));
			weight += graph.getFactor(span[0], span[1]) * Math.log(1 + (f == null ? 0 : f));
		}
		return weight;
	}

	/** Adds the spans of the vertices of the encoding, its leaves from index from on; the index after them. */
	private static int spans(String encoding, int from, List<String> leaves, List<int[]> spans) {
		final List<String> children = BracketUtil.splitChildren(encoding);
		int to = from;
		if (children.size() == 1 && !children.get(0).startsWith("(")) {
			if (from >= leaves.size() || !children.get(0).equals(leaves.get(from))) {
				throw new IllegalArgumentException("Not a leaf of " + leaves + ": " + encoding);
			}
			to++;
		} else {
			for (String child : children) {
				to = spans(child, to, leaves, spans);
			}
		}
		spans.add(new int[] { from, to });
		return to;
	}

	/** The texts of every span of leaves. */
	private static List<String> spanTexts(FactorGraph graph) {
		final List<String> texts = new ArrayList<String>();
		for (int i = 0; i < graph.getLeaves().size(); i++) {
			for (int j = i + 1; j <= graph.getLeaves().size(); j++) {
				texts.add(String.join("", graph.getLeaves().subList(i, j)));
			}
		}
		return texts;
	}

	/** The encodings of the forests over leaves [from, to), of two or more trees when two. */
	private static List<String> forests(List<String> leaves, int from, int to, boolean two) {
		final List<String> result = new ArrayList<String>();
		for (int mid = from + 1; mid <= to && !(two && mid == to); mid++) {
			for (String head : subtrees(leaves, from, mid)) {
				if (mid == to) {
					result.add(head);
				} else {
					for (String tail : forests(leaves, mid, to, false)) {
						result.add(head + tail);
					}
				}
			}
		}
		return result;
	}

	/** The encodings of the trees over leaves [from, to). */
	private static List<String> subtrees(List<String> leaves, int from, int to) {
		if (to - from == 1) {
			return Collections.singletonList("(" + leaves.get(from) + ")");
		}
		final List<String> result = new ArrayList<String>();
		for (String forest : forests(leaves, from, to, true)) {
			result.add("(" + forest + ")");
		}
		return result;
	}
}
