package ai.simulate.search;

import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;

import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Ranks nodes by random walks on the ranked trees of their clusters (ClusterRankDAO.findTree),
 * the walks kept to those trees. From each node, walks of the given number of steps go each step
 * to a neighbour in the tree (parent or child) with a probability proportional to the weight
 * ("freq", 1 when it has none) of the edge between them; every step onto one of the nodes ranked is
 * counted for it. A node's rank is its share of the counts, so the ranks add up to 1 (all 0 when
 * nothing was counted); a node in no cluster tree starts no walk.
 */
public class ConstraintMonteCarloTreeSearch implements TreeRanker<Integer, Double> {

	private final ClusterRankDAO dao;
	private final int walks;
	private final int steps;
	private final Random random = new Random();

	/**
	 * @param walks the walks from each node
	 * @param steps the steps of a walk
	 */
	public ConstraintMonteCarloTreeSearch(ClusterRankDAO dao, int walks, int steps) {
		this.dao = dao;
		this.walks = walks;
		this.steps = steps;
	}

	/** The ranks (see the class); a cluster tree that cannot be read is printed and walks nowhere. */
	public Map<Integer, Double> rankNodes(List<Integer> nodes) {
		final Map<Integer, Double> counts = new LinkedHashMap<Integer, Double>();
		for (Integer uid : nodes) {
			counts.put(uid, 0.0);
		}
		double total = 0;
		for (Integer uid : new LinkedHashSet<Integer>(nodes)) {
			final Tree<Integer, EdgeData> tree;
			try {
				tree = dao.findTree(dao.findIdByNode(uid));
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
			for (int w = 0; tree != null && tree.containsVertex(uid) && w < walks; w++) {
				Integer at = uid;
				for (int s = 0; s < steps && at != null; s++) {
					at = step(tree, at);
					if (at != null && counts.containsKey(at)) {
						counts.put(at, counts.get(at) + 1);
						total++;
					}
				}
			}
		}
		for (Map.Entry<Integer, Double> e : counts.entrySet()) {
			e.setValue(total == 0 ? 0 : e.getValue() / total);
		}
		return counts;
	}

	/** A neighbour of at drawn by the weights of the edges to it; null when it has none. */
	private Integer step(Tree<Integer, EdgeData> tree, Integer at) {
		final List<EdgeData> edges = new ArrayList<EdgeData>(tree.getIncidentEdges(at));
		double sum = 0;
		for (EdgeData e : edges) {
			sum += weight(e);
		}
		double r = random.nextDouble() * sum;
		for (EdgeData e : edges) {
			r -= weight(e);
			if (r < 0) {
				return tree.getOpposite(at, e);
			}
		}
		return edges.isEmpty() ? null : tree.getOpposite(at, edges.get(edges.size() - 1));
	}

	private static double weight(EdgeData e) {
		final Double freq = e.get("freq", Double.class);
		return freq == null ? 1 : freq;
	}
}
