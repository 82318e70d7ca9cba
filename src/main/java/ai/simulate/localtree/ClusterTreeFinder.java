package ai.simulate.localtree;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.rank.dao.ClusterRankDAO;
import ai.learn.struct.EncodingTree;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;
import ai.learning.text.SubstitutionString;
import ai.simulate.montecarlo.TrackingMonteCarloSimulator;
import ai.utils.struct.LCA;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What both local-tree finders share: the nodes of a sentence are taken in the ranked cluster they
 * are in (ClusterRankDAO), and the structures over the nodes of one cluster are simulated on the
 * cluster's tree.
 * <p>
 * A node counts only when it is one of the category's nodes, in a cluster and in that cluster's
 * tree. The nodes of a sentence in one cluster form a group (at most MAX_NODES, the first ones in
 * the text); a structure needs a group of two or more. When a sentence has several, the group of the
 * cluster with the highest vote is taken (then the larger one, then the lower cluster id): the
 * vote of a cluster is, over the sentences given together (an article), the sum of each sentence's
 * weight times the number of its nodes in the cluster.
 * </p>
 * <p>
 * The structures over a group are simulated (TrackingMonteCarloSimulator, TRIALS trials) with the
 * weight 1 / d&sup2; between two nodes at distance d in the cluster's tree (edges on the path between
 * them), and the root drawn with weight 1 / (1 + its depth below the shallowest node of the group),
 * so that trees that join nodes near each other in the cluster tree, from above, come out most.
 * Structures are written as StructEncodingTree encodings with the children of each vertex in
 * ascending uid order, so that one structure has one encoding. A cluster's tree is read once, when
 * the finder first needs it.
 * </p>
 */
abstract class ClusterTreeFinder implements LocalTreeFinder<SubstitutionString> {

	/** The trials of one simulation. */
	static final int TRIALS = 1000;

	/** The most nodes of a group. */
	static final int MAX_NODES = 13;

	protected final Set<Integer> nodes;
	protected final ClusterRankDAO dao;
	protected final TrackingMonteCarloSimulator simulator;

	private final Map<Integer, Tree<Integer, EdgeData>> trees = new ConcurrentHashMap<Integer, Tree<Integer, EdgeData>>();
	private final Map<Integer, LCA<Integer, EdgeData>> lcas = new ConcurrentHashMap<Integer, LCA<Integer, EdgeData>>();

	ClusterTreeFinder(Collection<Integer> nodes, ClusterRankDAO dao, TrackingMonteCarloSimulator simulator) {
		this.nodes = new HashSet<Integer>(nodes);
		this.dao = dao;
		this.simulator = simulator;
	}

	/** The cluster the uid counts in, -1 when it counts in none. */
	protected int clusterOf(int uid) throws IOException {
		if (!nodes.contains(uid)) {
			return -1;
		}
		final int id = dao.findIdByNode(uid);
		final Tree<Integer, EdgeData> tree = id == -1 ? null : treeOf(id);
		return tree != null && tree.containsVertex(uid) ? id : -1;
	}

	private Tree<Integer, EdgeData> treeOf(int id) throws IOException {
		Tree<Integer, EdgeData> tree = trees.get(id);
		if (tree == null) {
			tree = dao.findTree(id);
			final LCA<Integer, EdgeData> lca = dao.findLCA(id);
			if (tree == null || lca == null) {
				return null;
			}
			lcas.put(id, lca);
			trees.put(id, tree);
		}
		return tree;
	}

	/**
	 * The groups of the uids: cluster id -&gt; its uids that count, each once, in the order given (at
	 * most MAX_NODES); in the order of the clusters' first uids.
	 */
	protected Map<Integer, List<Integer>> groups(List<Integer> uids) throws IOException {
		final Map<Integer, List<Integer>> groups = new LinkedHashMap<Integer, List<Integer>>();
		for (Integer uid : uids) {
			final int id = clusterOf(uid);
			if (id == -1) {
				continue;
			}
			List<Integer> group = groups.get(id);
			if (group == null) {
				group = new ArrayList<Integer>();
				groups.put(id, group);
			}
			if (!group.contains(uid) && group.size() < MAX_NODES) {
				group.add(uid);
			}
		}
		return groups;
	}

	/** Adds weight times the size of each of the groups to the vote of its cluster. */
	protected static void vote(Map<Integer, List<Integer>> groups, double weight, Map<Integer, Double> votes) {
		for (Map.Entry<Integer, List<Integer>> e : groups.entrySet()) {
			final Double vote = votes.get(e.getKey());
			votes.put(e.getKey(), (vote == null ? 0 : vote) + weight * e.getValue().size());
		}
	}

	/**
	 * The order in which groups are taken: higher vote, then more nodes, then lower cluster id.
	 */
	protected static Comparator<Map.Entry<Integer, List<Integer>>> byVote(final Map<Integer, Double> votes) {
		return new Comparator<Map.Entry<Integer, List<Integer>>>() {
			public int compare(Map.Entry<Integer, List<Integer>> a, Map.Entry<Integer, List<Integer>> b) {
				final double va = votes.containsKey(a.getKey()) ? votes.get(a.getKey()) : 0;
				final double vb = votes.containsKey(b.getKey()) ? votes.get(b.getKey()) : 0;
				if (va != vb) {
					return va > vb ? -1 : 1;
				}
				if (a.getValue().size() != b.getValue().size()) {
					return b.getValue().size() - a.getValue().size();
				}
				return a.getKey() - b.getKey();
			}
		};
	}

	/** The group taken of the groups (see the class), null when none has two nodes or more. */
	protected static List<Integer> choose(Map<Integer, List<Integer>> groups, Map<Integer, Double> votes) {
		Map.Entry<Integer, List<Integer>> best = null;
		final Comparator<Map.Entry<Integer, List<Integer>>> order = byVote(votes);
		for (Map.Entry<Integer, List<Integer>> e : groups.entrySet()) {
			if (e.getValue().size() >= 2 && (best == null || order.compare(e, best) < 0)) {
				best = e;
			}
		}
		return best == null ? null : best.getValue();
	}

	/**
	 * The structures over the group (uids that count, all in one cluster): encoding -&gt; the share of
	 * the trials it came out in, most frequent first.
	 */
	protected Map<String, Double> simulate(List<Integer> group) throws IOException {
		final int id = clusterOf(group.get(0));
		final Tree<Integer, EdgeData> tree = treeOf(id);
		final LCA<Integer, EdgeData> lca = lcas.get(id);
		final int n = group.size();
		final int[] depths = new int[n];
		int top = Integer.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			depths[i] = tree.getDepth(group.get(i));
			top = Math.min(top, depths[i]);
		}
		final double[][] weights = new double[n][n];
		final double[] rootWeights = new double[n];
		for (int i = 0; i < n; i++) {
			rootWeights[i] = 1.0 / (1 + depths[i] - top);
			for (int j = i + 1; j < n; j++) {
				final int d = depths[i] + depths[j] - 2 * tree.getDepth(lca.getLCA(group.get(i), group.get(j)));
				weights[i][j] = weights[j][i] = 1.0 / ((double) d * d);
			}
		}
		final Map<String, Double> result = new LinkedHashMap<String, Double>();
		for (Map.Entry<List<Integer>, Double> e : simulator.simulate(weights, rootWeights, TRIALS).entrySet()) {
			result.put(encode(group, e.getKey()), e.getValue());
		}
		return result;
	}

	/**
	 * The encoding of the tree over the uids given by the index of each one's parent (-1 for the
	 * root), children in ascending uid order.
	 */
	static String encode(List<Integer> uids, List<Integer> parents) {
		final Map<Integer, List<Integer>> children = new HashMap<Integer, List<Integer>>();
		int root = -1;
		for (int i = 0; i < uids.size(); i++) {
			final int parent = parents.get(i);
			if (parent == -1) {
				root = uids.get(i);
				continue;
			}
			List<Integer> list = children.get(uids.get(parent));
			if (list == null) {
				list = new ArrayList<Integer>();
				children.put(uids.get(parent), list);
			}
			list.add(uids.get(i));
		}
		return build(root, children).getEncoding();
	}

	private static StructEncodingTree build(int uid, Map<Integer, List<Integer>> children) {
		final List<StructEncodingTree> subtrees = new ArrayList<StructEncodingTree>();
		final List<Integer> list = children.containsKey(uid) ? new ArrayList<Integer>(children.get(uid)) : new ArrayList<Integer>();
		list.sort(null);
		for (Integer child : list) {
			subtrees.add(build(child, children));
		}
		return new StructEncodingTree(String.valueOf(uid), subtrees);
	}

	/**
	 * The encoding written as this class writes it (children in ascending uid order).
	 * 
	 * @throws IllegalArgumentException when it is no structure encoding of uids
	 */
	static String canonical(String encoding) {
		final List<Integer> uids = new ArrayList<Integer>();
		final List<Integer> parents = new ArrayList<Integer>();
		flatten(EncodingTreeUtil.parseStructTree(encoding), -1, uids, parents);
		return encode(uids, parents);
	}

	/** The uids of the encoding, root first, each vertex before its children (pre-order). */
	static List<Integer> preOrder(String encoding) {
		final List<Integer> uids = new ArrayList<Integer>();
		flatten(EncodingTreeUtil.parseStructTree(encoding), -1, uids, new ArrayList<Integer>());
		return uids;
	}

	private static void flatten(EncodingTree tree, int parent, List<Integer> uids, List<Integer> parents) {
		final int index = uids.size();
		uids.add(Integer.valueOf(tree.getEncoding().split("\\(", 2)[0]));
		parents.add(parent);
		for (EncodingTree child : tree.children()) {
			flatten(child, index, uids, parents);
		}
	}

	/** The structure as a tree of uids; its edges are no edges of the graph (eid -1). */
	static Tree<Integer, EdgeData> toTree(String encoding) {
		final List<Integer> uids = new ArrayList<Integer>();
		final List<Integer> parents = new ArrayList<Integer>();
		flatten(EncodingTreeUtil.parseStructTree(encoding), -1, uids, parents);
		final DelegateTree<Integer, EdgeData> tree = new DelegateTree<Integer, EdgeData>();
		tree.addVertex(uids.get(0));
		for (int i = 1; i < uids.size(); i++) {
			final int parent = uids.get(parents.get(i));
			tree.addChild(new EdgeData(-1, parent, uids.get(i), EdgeDirection.PARENT_TO_CHILD), parent, uids.get(i));
		}
		return tree;
	}
}
