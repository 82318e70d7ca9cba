package ai.learning.select;

import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.index.unindex.impl.UniHash;
import ai.learn.struct.ElementaryEncodingTree;
import ai.learn.struct.EncodingTree;
import ai.learn.struct.HybridEncodingTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Chooses, for each phrase, the one hybrid tree that best builds it from stored nodes.
 * <p>
 * The leaves of a tree are spans of the phrase, in order and covering it: a known leaf is a span
 * that is the plain text of a vertex of the node hash (UniHash), an unknown leaf is any other span
 * that is not only whitespace (it becomes a new node). Above the leaves, consecutive subtrees may
 * form a part, a hybrid of its own, when the text of their span has a frequency; the root is the
 * whole phrase, over two or more subtrees.
 * </p>
 * <p>
 * Every vertex of a tree (root, part, leaf) with text t adds w(t) * ln(1 + f(t)) to its score: f
 * from the frequency table (0 for a text the table does not hold), w the factor of the node whose
 * plain text t is (FactorsDao, by uid; 1 when it has none or t is no node's text). Of the trees of a
 * phrase, the best covers the most of its non-blank characters with known leaves, then has the
 * highest score, then the fewest leaves. When it covers less than the given share of them, or the
 * phrase cannot be split, the phrase is one node: its tree is the single leaf (phrase), scored by
 * its own vertex.
 * </p>
 * The encoding of a tree is that of ElementaryEncodingTree / HybridEncodingTree, e.g. "((天风)(老师))".
 * Safe for several threads.
 */
public class SingleSelectHybridTreeSelector {

	/** Spans longer than this get no frequency (the frequency table holds no longer phrases). */
	private static final int MAX_FREQ_LENGTH = 255;

	private final IndexedFrequencyTable<Double> freqTable;
	private final FactorsDao factorsDao;
	private final UniHash uniHash;
	private final double minCoverage;

	/** Plain text -> the lowest uid of the node hash; read at the first filter. */
	private Map<String, Integer> nodes;
	private int maxNodeLength;

	/**
	 * @param freqTable frequencies of the phrases
	 * @param factorsDao factors of the nodes, keyed by uid
	 * @param uniHash the node hash, the known nodes
	 * @param minCoverage the least share of a phrase's non-blank characters that known leaves must
	 *            cover for it to be split
	 */
	public SingleSelectHybridTreeSelector(IndexedFrequencyTable<Double> freqTable, FactorsDao factorsDao,
			UniHash uniHash, double minCoverage) {
		this.freqTable = freqTable;
		this.factorsDao = factorsDao;
		this.uniHash = uniHash;
		this.minCoverage = minCoverage;
	}

	/**
	 * phrase -> (encoding of its best tree, score) for each phrase; phrases that are blank or hold a
	 * bracket (which no encoding can hold) are reported and left out.
	 */
	public Map<String, Pair<String, Double>> filter(Collection<String> phrases) {
		Map<String, Integer> known = nodes();
		Set<String> todo = new LinkedHashSet<String>();
		for (String phrase : phrases) {
			if (phrase == null || phrase.trim().isEmpty() || phrase.indexOf('(') >= 0 || phrase.indexOf(')') >= 0) {
				System.out.println("[DEBUG] No tree for: " + phrase);
			} else {
				todo.add(phrase);
			}
		}
		Set<String> spans = new HashSet<String>();
		Set<String> uids = new HashSet<String>();
		for (String phrase : todo) {
			for (int i = 0; i < phrase.length(); i++) {
				for (int j = i + 1; j <= phrase.length() && j - i <= Math.max(MAX_FREQ_LENGTH, maxNodeLength); j++) {
					String span = phrase.substring(i, j);
					if (j - i <= MAX_FREQ_LENGTH) {
						spans.add(span);
					}
					Integer uid = known.get(span);
					if (uid != null) {
						uids.add(uid.toString());
					}
				}
			}
		}
		Map<String, Double> freqs = spans.isEmpty() ? new HashMap<String, Double>()
				: freqTable.getFrequency(new ArrayList<String>(spans));
		Map<String, Double> factors = uids.isEmpty() ? new HashMap<String, Double>() : factorsDao.getFactors(uids);

		Map<String, Pair<String, Double>> result = new LinkedHashMap<String, Pair<String, Double>>();
		for (String phrase : todo) {
			result.put(phrase, new Selection(phrase, known, freqs, factors).select());
		}
		return result;
	}

	private synchronized Map<String, Integer> nodes() {
		if (nodes == null) {
			nodes = uniHash.getEncodableTexts();
			maxNodeLength = nodes.keySet().stream().mapToInt(String::length).max().orElse(0);
		}
		return nodes;
	}

	/** A subtree: a leaf (parts null) or a part over the forest parts, with its totals. */
	private static class Tree {
		final int from, to;
		final Forest parts;
		final int covered, leaves;
		final double score;

		Tree(int from, int to, Forest parts, int covered, double score, int leaves) {
			this.from = from;
			this.to = to;
			this.parts = parts;
			this.covered = covered;
			this.score = score;
			this.leaves = leaves;
		}
	}

	/** Subtrees in order (head first), with the totals of all of them. */
	private static class Forest {
		static final Forest EMPTY = new Forest(null, null);

		final Tree head;
		final Forest tail;
		final int covered, leaves;
		final double score;

		Forest(Tree head, Forest tail) {
			this.head = head;
			this.tail = tail;
			this.covered = head == null ? 0 : head.covered + tail.covered;
			this.score = head == null ? 0 : head.score + tail.score;
			this.leaves = head == null ? 0 : head.leaves + tail.leaves;
		}
	}

	private static boolean better(int covered, double score, int leaves, int covered0, double score0, int leaves0) {
		if (covered != covered0) {
			return covered > covered0;
		}
		if (score != score0) {
			return score > score0;
		}
		return leaves < leaves0;
	}

	/** The choice of the tree of one phrase. */
	private class Selection {
		final String phrase;
		final Map<String, Integer> known;
		final Map<String, Double> freqs;
		final Map<String, Double> factors;
		/** nonBlank[i]: the non-whitespace characters of phrase before i. */
		final int[] nonBlank;
		final Map<Long, Tree> subtrees = new HashMap<Long, Tree>();
		final Map<Long, Forest> forests = new HashMap<Long, Forest>();

		Selection(String phrase, Map<String, Integer> known, Map<String, Double> freqs, Map<String, Double> factors) {
			this.phrase = phrase;
			this.known = known;
			this.freqs = freqs;
			this.factors = factors;
			nonBlank = new int[phrase.length() + 1];
			for (int i = 0; i < phrase.length(); i++) {
				nonBlank[i + 1] = nonBlank[i] + (Character.isWhitespace(phrase.charAt(i)) ? 0 : 1);
			}
		}

		Pair<String, Double> select() {
			int n = phrase.length();
			double own = value(phrase, known.get(phrase));
			Forest best = nonBlank[n] < 2 ? null : forest(0, n);
			if (best == null || best.covered < minCoverage * nonBlank[n]) {
				return new ImmutablePair<String, Double>(new ElementaryEncodingTree(phrase).getEncoding(), own);
			}
			return new ImmutablePair<String, Double>(new HybridEncodingTree(toTrees(best)).getEncoding(),
					own + best.score);
		}

		/** w(t) * ln(1 + f(t)) of the text t, uid the node whose plain text it is (or null). */
		double value(String text, Integer uid) {
			Double f = freqs.get(text);
			Double w = uid == null ? null : factors.get(uid.toString());
			return (w == null ? 1.0 : w) * Math.log(1 + (f == null ? 0 : f));
		}

		/** The best forest of two or more subtrees over [a, b); null when there is none. */
		Forest forest(int a, int b) {
			long key = (long) a * (phrase.length() + 1) + b;
			if (forests.containsKey(key)) {
				return forests.get(key);
			}
			// rest[x - a]: the best forest of one or more subtrees over [x, b)
			Forest[] rest = new Forest[b - a + 1];
			rest[b - a] = Forest.EMPTY;
			for (int x = b - 1; x >= a; x--) {
				Forest best = null;
				for (int y = x + 1; y <= b; y++) {
					if (rest[y - a] == null || (x == a && y == b)) {
						continue;
					}
					Tree t = subtree(x, y);
					if (t == null) {
						continue;
					}
					Forest f = new Forest(t, rest[y - a]);
					if (best == null || better(f.covered, f.score, f.leaves, best.covered, best.score, best.leaves)) {
						best = f;
					}
				}
				rest[x - a] = best;
			}
			forests.put(key, rest[0]);
			return rest[0];
		}

		/** The best single subtree over [x, y): a known leaf, an unknown leaf or a part; null if none. */
		Tree subtree(int x, int y) {
			long key = (long) x * (phrase.length() + 1) + y;
			if (subtrees.containsKey(key)) {
				return subtrees.get(key);
			}
			Tree best = null;
			int length = y - x;
			if (length <= Math.max(MAX_FREQ_LENGTH, maxNodeLength) && nonBlank[y] > nonBlank[x]) {
				String text = phrase.substring(x, y);
				Integer uid = known.get(text);
				double own = value(text, uid);
				best = new Tree(x, y, null, uid == null ? 0 : nonBlank[y] - nonBlank[x], own, 1);
				Double f = freqs.get(text);
				if (length >= 2 && f != null && f > 0) {
					Forest parts = forest(x, y);
					if (parts != null
							&& better(parts.covered, parts.score + own, parts.leaves, best.covered, best.score, best.leaves)) {
						best = new Tree(x, y, parts, parts.covered, parts.score + own, parts.leaves);
					}
				}
			} else if (nonBlank[y] > nonBlank[x]) {
				best = new Tree(x, y, null, 0, 0, 1);
			}
			subtrees.put(key, best);
			return best;
		}

		List<EncodingTree> toTrees(Forest forest) {
			List<EncodingTree> trees = new ArrayList<EncodingTree>();
			for (Forest f = forest; f.head != null; f = f.tail) {
				Tree t = f.head;
				trees.add(t.parts == null ? new ElementaryEncodingTree(phrase.substring(t.from, t.to))
						: new HybridEncodingTree(toTrees(t.parts)));
			}
			return trees;
		}
	}
}
