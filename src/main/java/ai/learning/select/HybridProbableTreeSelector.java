package ai.learning.select;

import ai.dao.asynchron.FrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.index.unindex.impl.UniHash;
import ai.learn.struct.ElementaryEncodingTree;
import ai.learn.struct.EncodingTree;
import ai.learn.struct.HybridEncodingTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Offers, for each phrase, the probable hybrid trees that build it from stored nodes, best first.
 * <p>
 * Trees, their scores and their order are those of SingleSelectHybridTreeSelector: leaves are
 * spans of the phrase, in order and covering it, known (the plain text of a vertex of the node
 * hash) or unknown (any other span not only whitespace); a part over two or more consecutive
 * subtrees needs a text with a frequency; the root is the whole phrase over two or more subtrees,
 * or the phrase as one leaf. Every vertex with text t adds w(t) * ln(1 + f(t)) to the score; trees
 * rank by the non-blank characters covered by known leaves, then by score, then by fewer leaves.
 * </p>
 * <p>
 * The filter parameter decides which trees are offered: each holds at most resid residual nodes
 * (unknown leaves), scores at least ratio times the best tree offered, and at most limit trees are
 * offered. A root over subtrees is offered only when its known leaves cover something or its
 * subtrees add to the score, and no tree in which two neighbouring unknown leaves without frequency
 * stand is offered: the phrase as one leaf, or one leaf over both, says as much. The encoding of a
 * tree is that of ElementaryEncodingTree / HybridEncodingTree, e.g. "((天风)(老师))".
 * </p>
 * Safe for several threads.
 */
public class HybridProbableTreeSelector implements InputFilter<Map<String, ? extends Collection<String>>> {

	/** Spans longer than this get no frequency (the frequency table holds no longer phrases). */
	private static final int MAX_FREQ_LENGTH = 255;

	private final FrequencyTable<Double> freqTable;
	private final FactorsDao factorsDao;
	private final UniHash uniHash;
	private final ResidNodeFilterParam param;

	/** Plain text -> the lowest uid of the node hash; read at the first filter. */
	private Map<String, Integer> nodes;
	private int maxNodeLength;

	/**
	 * @param freqTable frequencies of the phrases
	 * @param factorsDao factors of the nodes, keyed by uid
	 * @param uniHash the node hash, the known nodes
	 * @param param which trees are offered
	 */
	public HybridProbableTreeSelector(FrequencyTable<Double> freqTable, FactorsDao factorsDao, UniHash uniHash,
			ResidNodeFilterParam param) {
		this.freqTable = freqTable;
		this.factorsDao = factorsDao;
		this.uniHash = uniHash;
		this.param = param;
	}

	/**
	 * phrase -> the encodings of its trees offered, best first (empty when none is), in the order
	 * of the phrases; phrases that are blank or hold a bracket (which no encoding can hold) are
	 * reported and left out.
	 */
	public Map<String, ? extends Collection<String>> filter(Collection<String> phrases) {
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

		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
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
		final int covered, leaves, resid;
		final double score;

		Tree(int from, int to, Forest parts, int covered, double score, int leaves, int resid) {
			this.from = from;
			this.to = to;
			this.parts = parts;
			this.covered = covered;
			this.score = score;
			this.leaves = leaves;
			this.resid = resid;
		}
	}

	/** Subtrees in order (head first), with the totals of all of them. */
	private static class Forest {
		static final Forest EMPTY = new Forest(null, null);

		final Tree head;
		final Forest tail;
		final int covered, leaves, resid;
		final double score;

		Forest(Tree head, Forest tail) {
			this.head = head;
			this.tail = tail;
			this.covered = head == null ? 0 : head.covered + tail.covered;
			this.score = head == null ? 0 : head.score + tail.score;
			this.leaves = head == null ? 0 : head.leaves + tail.leaves;
			this.resid = head == null ? 0 : head.resid + tail.resid;
		}
	}

	/** Better first: more covered, then higher score, then fewer leaves. */
	private static final Comparator<Tree> TREE_ORDER = Comparator.<Tree>comparingInt(t -> -t.covered)
			.thenComparing(t -> -t.score).thenComparingInt(t -> t.leaves);
	private static final Comparator<Forest> FOREST_ORDER = Comparator.<Forest>comparingInt(f -> -f.covered)
			.thenComparing(f -> -f.score).thenComparingInt(f -> f.leaves);

	/** The choice of the trees of one phrase. */
	private class Selection {
		final String phrase;
		final Map<String, Integer> known;
		final Map<String, Double> freqs;
		final Map<String, Double> factors;
		/** The most trees kept at each step, and the most unknown leaves of a tree. */
		final int k, maxResid;
		/** nonBlank[i]: the non-whitespace characters of phrase before i. */
		final int[] nonBlank;
		final Map<Long, List<List<Tree>>> subtrees = new HashMap<Long, List<List<Tree>>>();
		final Map<Long, List<List<Forest>>> forests = new HashMap<Long, List<List<Forest>>>();

		Selection(String phrase, Map<String, Integer> known, Map<String, Double> freqs, Map<String, Double> factors) {
			this.phrase = phrase;
			this.known = known;
			this.freqs = freqs;
			this.factors = factors;
			this.k = Math.max(1, param.getLimit());
			this.maxResid = (int) Math.max(0, Math.min(param.getResid(), phrase.length()));
			nonBlank = new int[phrase.length() + 1];
			for (int i = 0; i < phrase.length(); i++) {
				nonBlank[i + 1] = nonBlank[i] + (Character.isWhitespace(phrase.charAt(i)) ? 0 : 1);
			}
		}

		List<String> select() {
			int n = phrase.length();
			Integer uid = known.get(phrase);
			double own = value(phrase, uid);
			List<Tree> candidates = new ArrayList<Tree>();
			Tree leaf = new Tree(0, n, null, uid == null ? 0 : nonBlank[n], own, 1, uid == null ? 1 : 0);
			if (leaf.resid <= maxResid) {
				candidates.add(leaf);
			}
			if (nonBlank[n] >= 2) {
				for (List<Forest> list : forest(0, n)) {
					for (Forest f : list) {
						if (f.covered > 0 || f.score > 0) {
							candidates.add(new Tree(0, n, f, f.covered, own + f.score, f.leaves, f.resid));
						}
					}
				}
			}
			candidates.sort(TREE_ORDER);
			List<String> result = new ArrayList<String>();
			for (Tree t : candidates) {
				if (result.size() >= param.getLimit() || t.score < param.getRatio() * candidates.get(0).score) {
					break;
				}
				result.add(toTree(t).getEncoding());
			}
			return result;
		}

		/** w(t) * ln(1 + f(t)) of the text t, uid the node whose plain text it is (or null). */
		double value(String text, Integer uid) {
			Double f = freqs.get(text);
			Double w = uid == null ? null : factors.get(uid.toString());
			return (w == null ? 1.0 : w) * Math.log(1 + (f == null ? 0 : f));
		}

		<T> List<List<T>> lists() {
			List<List<T>> lists = new ArrayList<List<T>>();
			for (int r = 0; r <= maxResid; r++) {
				lists.add(new ArrayList<T>());
			}
			return lists;
		}

		/** The best forests of two or more subtrees over [a, b), by their count of unknown leaves. */
		List<List<Forest>> forest(int a, int b) {
			long key = (long) a * (phrase.length() + 1) + b;
			List<List<Forest>> cached = forests.get(key);
			if (cached != null) {
				return cached;
			}
			// rest.get(x - a): the best forests of one or more subtrees over [x, b), by unknown leaves
			List<List<List<Forest>>> rest = new ArrayList<List<List<Forest>>>();
			for (int x = a; x <= b; x++) {
				rest.add(null);
			}
			List<List<Forest>> end = lists();
			end.get(0).add(Forest.EMPTY);
			rest.set(b - a, end);
			for (int x = b - 1; x >= a; x--) {
				List<List<Forest>> best = lists();
				for (int y = x + 1; y <= b; y++) {
					if (x == a && y == b) {
						continue;
					}
					List<List<Tree>> heads = subtree(x, y);
					List<List<Forest>> tails = rest.get(y - a);
					for (int r1 = 0; r1 <= maxResid; r1++) {
						for (int r2 = 0; r1 + r2 <= maxResid; r2++) {
							for (Tree t : heads.get(r1)) {
								for (Forest f : tails.get(r2)) {
									if (bare(t) && f.head != null && bare(f.head)) {
										continue;
									}
									best.get(r1 + r2).add(new Forest(t, f));
								}
							}
						}
					}
				}
				for (List<Forest> list : best) {
					list.sort(FOREST_ORDER);
					if (list.size() > k) {
						list.subList(k, list.size()).clear();
					}
				}
				rest.set(x - a, best);
			}
			forests.put(key, rest.get(0));
			return rest.get(0);
		}

		/** The best single subtrees over [x, y): leaves and parts, by their count of unknown leaves. */
		List<List<Tree>> subtree(int x, int y) {
			long key = (long) x * (phrase.length() + 1) + y;
			List<List<Tree>> cached = subtrees.get(key);
			if (cached != null) {
				return cached;
			}
			List<List<Tree>> best = lists();
			int length = y - x;
			if (length <= Math.max(MAX_FREQ_LENGTH, maxNodeLength) && nonBlank[y] > nonBlank[x]) {
				String text = phrase.substring(x, y);
				Integer uid = known.get(text);
				double own = value(text, uid);
				Tree leaf = new Tree(x, y, null, uid == null ? 0 : nonBlank[y] - nonBlank[x], own, 1, uid == null ? 1 : 0);
				if (leaf.resid <= maxResid) {
					best.get(leaf.resid).add(leaf);
				}
				Double f = freqs.get(text);
				if (length >= 2 && f != null && f > 0) {
					for (List<Forest> list : forest(x, y)) {
						for (Forest parts : list) {
							best.get(parts.resid).add(new Tree(x, y, parts, parts.covered, parts.score + own, parts.leaves,
									parts.resid));
						}
					}
				}
			} else if (nonBlank[y] > nonBlank[x] && maxResid >= 1) {
				best.get(1).add(new Tree(x, y, null, 0, 0, 1, 1));
			}
			for (List<Tree> list : best) {
				list.sort(TREE_ORDER);
				if (list.size() > k) {
					list.subList(k, list.size()).clear();
				}
			}
			subtrees.put(key, best);
			return best;
		}

		/** true for an unknown leaf without frequency. */
		boolean bare(Tree t) {
			return t.parts == null && t.covered == 0 && t.score == 0;
		}

		EncodingTree toTree(Tree t) {
			if (t.parts == null) {
				return new ElementaryEncodingTree(phrase.substring(t.from, t.to));
			}
			List<EncodingTree> parts = new ArrayList<EncodingTree>();
			for (Forest f = t.parts; f.head != null; f = f.tail) {
				parts.add(toTree(f.head));
			}
			return new HybridEncodingTree(parts);
		}
	}
}
