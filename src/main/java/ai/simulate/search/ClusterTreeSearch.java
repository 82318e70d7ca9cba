package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.utils.struct.LCA;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * What the tree searches share: the keywords are matched to nodes (InputProximityMatcher over every
 * node it knows), the matched nodes are grouped by the cluster of the ClusterRankDAO they are in, and
 * in each cluster's ranked tree (findTree) the subtree spanning the matched nodes it holds is taken:
 * rooted at their lowest common ancestor (findLCA), with the paths from it down to each of them. A
 * search may extend that subtree (extend). Each cluster with a matched node in its tree gives one
 * result, weighted by the sum of the scores of those nodes; results are ordered by weight (higher
 * first), then by size (larger first), then by cluster id. Wildcard words are cut out of the keywords
 * before matching (a keyword left empty is dropped). A cluster that cannot be read is reported and
 * left out.
 */
public abstract class ClusterTreeSearch implements TreeSearch<String, Integer, Double> {

	protected final InputProximityMatcher<? super String> matcher;
	protected final ClusterRankDAO dao;

	protected ClusterTreeSearch(InputProximityMatcher<? super String> matcher, ClusterRankDAO dao) {
		this.matcher = matcher;
		this.dao = dao;
	}

	public List<TreeSearchResult> searchTree(List<String> inputs) {
		return searchTree(inputs, null, Integer.MAX_VALUE);
	}

	public List<TreeSearchResult> searchTree(List<String> inputs, int limit) {
		return searchTree(inputs, null, limit);
	}

	public List<TreeSearchResult> searchTree(List<String> inputs, Set<String> wildcards, int limit) {
		List<String> keywords = new ArrayList<String>();
		for (String input : inputs) {
			if (input == null) {
				continue;
			}
			if (wildcards != null) {
				for (String wildcard : wildcards) {
					if (wildcard != null && !wildcard.isEmpty()) {
						input = input.replace(wildcard, " ");
					}
				}
			}
			if (!input.trim().isEmpty()) {
				keywords.add(input.trim());
			}
		}
		Map<Integer, Double> scores = keywords.isEmpty() ? Collections.<Integer, Double>emptyMap() : matcher.match(keywords, null);

		// cluster id -> matched uid -> score
		Map<Integer, Map<Integer, Double>> clusters = new TreeMap<Integer, Map<Integer, Double>>();
		for (Map.Entry<Integer, Double> e : scores.entrySet()) {
			int id = dao.findIdByNode(e.getKey());
			if (id != -1) {
				clusters.computeIfAbsent(id, k -> new LinkedHashMap<Integer, Double>()).put(e.getKey(), e.getValue());
			}
		}

		List<TreeSearchResult> results = new ArrayList<TreeSearchResult>();
		for (Map.Entry<Integer, Map<Integer, Double>> cluster : clusters.entrySet()) {
			try {
				Tree<Integer, EdgeData> tree = dao.findTree(cluster.getKey());
				LCA<Integer, EdgeData> lca = dao.findLCA(cluster.getKey());
				if (tree == null || lca == null) {
					continue;
				}
				List<Integer> matched = new ArrayList<Integer>();
				double weight = 0;
				for (Map.Entry<Integer, Double> e : cluster.getValue().entrySet()) {
					if (tree.containsVertex(e.getKey())) {
						matched.add(e.getKey());
						weight += e.getValue();
					}
				}
				if (matched.isEmpty()) {
					continue;
				}
				Integer root = matched.get(0);
				for (Integer uid : matched) {
					root = lca.getLCA(root, uid);
				}
				Set<Integer> vertices = new HashSet<Integer>();
				for (Integer uid : matched) {
					for (Integer v = uid; v != null && vertices.add(v) && !v.equals(root); v = tree.getParent(v)) {
					}
				}
				extend(tree, matched, vertices);
				results.add(new TreeSearchResult(subtree(tree, root, vertices), weight));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// stable: equal results stay in cluster id order
		Collections.sort(results, (a, b) -> a.getWeight() != b.getWeight() ? Double.compare(b.getWeight(), a.getWeight())
				: b.getTree().getVertexCount() - a.getTree().getVertexCount());
		return results.size() > limit ? new ArrayList<TreeSearchResult>(results.subList(0, Math.max(limit, 0))) : results;
	}

	/**
	 * Adds to vertices (the subtree spanning the matched nodes of tree, a subtree of it) the further
	 * vertices of tree the result is to hold; each added vertex's parent must be in vertices.
	 */
	protected abstract void extend(Tree<Integer, EdgeData> tree, List<Integer> matched, Set<Integer> vertices);

	/** The part of tree below root made of the vertices, with tree's edges. */
	private static Tree<Integer, EdgeData> subtree(Tree<Integer, EdgeData> tree, Integer root, Collection<Integer> vertices) {
		DelegateTree<Integer, EdgeData> result = new DelegateTree<Integer, EdgeData>(new DirectedSparseGraph<Integer, EdgeData>());
		result.addVertex(root);
		Deque<Integer> queue = new ArrayDeque<Integer>();
		queue.add(root);
		while (!queue.isEmpty()) {
			Integer v = queue.poll();
			List<Integer> children = new ArrayList<Integer>(tree.getChildren(v));
			Collections.sort(children);
			for (Integer child : children) {
				if (vertices.contains(child)) {
					result.addChild(tree.getParentEdge(child), v, child);
					queue.add(child);
				}
			}
		}
		return result;
	}
}
