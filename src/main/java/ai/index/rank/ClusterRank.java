package ai.index.rank;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.cluster.NodeRegion;
import ai.index.cluster.RegionEdges;
import ai.index.rank.dao.ClusterRankDAO;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.ujmp.core.Matrix;
import org.ujmp.core.SparseMatrix;

/**
 * Ranks regions into clusters of a ClusterRankDAO.
 */
public class ClusterRank {
	private final ClusterRankDAO dao;

	public ClusterRank(ClusterRankDAO dao) {
		this.dao = dao;
	}

	/**
	 * Saves each region, in the given order, as a cluster with:
	 * <ul>
	 * <li>its rank matrix: the weighted adjacency among its nodes, rows and columns in the ascending
	 * order of the nodes; the weight between two nodes is the sum, over the edges of every
	 * registered aspect between them (either direction), of parent_weight + child_weight; the matrix
	 * is symmetric, with 0 on the diagonal (an edge from a node to itself is left out);</li>
	 * <li>its ranked tree: a maximum spanning tree of that matrix rooted at the most connected node
	 * (the largest sum of weights; ties: the smaller uid), grown from the root by the heaviest edge
	 * to a node not yet in it (ties: the smaller new node, then the smaller node in the tree). A
	 * tree edge is EdgeData(eid, tree parent, tree child, PARENT_TO_CHILD) with "freq" = its weight,
	 * eid being the heaviest edge between the two (-1 when it has no uid). A region that is not
	 * connected (its edges changed since it was merged) gets one tree per part, each rooted at its
	 * most connected node, the first holding the most connected node of the region.</li>
	 * </ul>
	 * The edges are all read before the first save; a database error is thrown as an IOException.
	 */
	public void rankM(Collection<NodeRegion> regions) throws IOException {
		final Map<Integer, Integer> regionOf = new HashMap<Integer, Integer>();
		final List<NodeRegion> list = new ArrayList<NodeRegion>(regions);
		for (int r = 0; r < list.size(); r++) {
			for (Integer uid : list.get(r).getNodes()) {
				regionOf.put(uid, r);
			}
		}
		final List<RegionEdges.Edge> edges;
		try {
			edges = RegionEdges.findEdges(regionOf.keySet());
		} catch (SQLException e) {
			throw new IOException(e);
		}

		// per region: the links (one per pair of nodes) among its nodes
		final List<Map<Long, Link>> links = new ArrayList<Map<Long, Link>>();
		for (int r = 0; r < list.size(); r++) {
			links.add(new HashMap<Long, Link>());
		}
		for (RegionEdges.Edge edge : edges) {
			final Integer r = regionOf.get(edge.getParent());
			if (r == null || !r.equals(regionOf.get(edge.getChild())) || edge.getParent() == edge.getChild()) {
				continue;
			}
			final int a = Math.min(edge.getParent(), edge.getChild());
			final int b = Math.max(edge.getParent(), edge.getChild());
			final long key = ((long) a << 32) | (b & 0xffffffffL);
			Link link = links.get(r).get(key);
			if (link == null) {
				link = new Link(a, b);
				links.get(r).put(key, link);
			}
			link.add(edge);
		}

		for (int r = 0; r < list.size(); r++) {
			final NodeRegion region = list.get(r);
			// ascending: NodeRegion keeps its nodes so
			final List<Integer> nodes = new ArrayList<Integer>(region.getNodes());
			final Map<Integer, Integer> position = new HashMap<Integer, Integer>();
			for (int i = 0; i < nodes.size(); i++) {
				position.put(nodes.get(i), i);
			}
			final Matrix matrix = SparseMatrix.Factory.zeros(nodes.size(), nodes.size());
			final Map<Integer, List<Link>> adjacent = new HashMap<Integer, List<Link>>();
			final Map<Integer, Double> degrees = new HashMap<Integer, Double>();
			for (Integer uid : nodes) {
				adjacent.put(uid, new ArrayList<Link>());
				degrees.put(uid, 0.0);
			}
			for (Link link : links.get(r).values()) {
				matrix.setAsDouble(link.weight, position.get(link.a), position.get(link.b));
				matrix.setAsDouble(link.weight, position.get(link.b), position.get(link.a));
				adjacent.get(link.a).add(link);
				adjacent.get(link.b).add(link);
				degrees.put(link.a, degrees.get(link.a) + link.weight);
				degrees.put(link.b, degrees.get(link.b) + link.weight);
			}

			final List<Tree<Integer, EdgeData>> trees = new ArrayList<Tree<Integer, EdgeData>>();
			final Set<Integer> placed = new HashSet<Integer>();
			while (placed.size() < nodes.size()) {
				Integer root = null;
				for (Integer uid : nodes) {
					if (!placed.contains(uid) && (root == null || degrees.get(uid) > degrees.get(root))) {
						root = uid;
					}
				}
				trees.add(spanningTree(root, adjacent, placed));
			}
			dao.save(region, matrix, trees);
		}
	}

	/**
	 * The maximum spanning tree of root's part (Prim), its nodes added to placed.
	 */
	private static Tree<Integer, EdgeData> spanningTree(Integer root, Map<Integer, List<Link>> adjacent,
			Set<Integer> placed) {
		final DelegateTree<Integer, EdgeData> tree = new DelegateTree<Integer, EdgeData>();
		tree.addVertex(root);
		placed.add(root);
		// candidates: {weight, from, to} as links leaving the tree
		final PriorityQueue<Candidate> queue = new PriorityQueue<Candidate>();
		addCandidates(root, adjacent, placed, queue);
		while (!queue.isEmpty()) {
			final Candidate c = queue.poll();
			if (placed.contains(c.to)) {
				continue;
			}
			final EdgeData edge = new EdgeData(c.link.eid, c.from, c.to, EdgeDirection.PARENT_TO_CHILD);
			edge.set("freq", c.link.weight);
			tree.addChild(edge, c.from, c.to);
			placed.add(c.to);
			addCandidates(c.to, adjacent, placed, queue);
		}
		return tree;
	}

	private static void addCandidates(Integer from, Map<Integer, List<Link>> adjacent, Set<Integer> placed,
			PriorityQueue<Candidate> queue) {
		for (Link link : adjacent.get(from)) {
			final int to = link.a == from ? link.b : link.a;
			if (!placed.contains(to)) {
				queue.add(new Candidate(link, from, to));
			}
		}
	}

	/** The edges between two nodes a &lt; b: their summed weight and the uid of the heaviest. */
	private static final class Link {
		final int a;
		final int b;
		double weight = 0;
		int eid = -1;
		double heaviest = Double.NEGATIVE_INFINITY;

		Link(int a, int b) {
			this.a = a;
			this.b = b;
		}

		void add(RegionEdges.Edge edge) {
			weight += edge.getWeight();
			if (edge.getWeight() > heaviest) {
				heaviest = edge.getWeight();
				eid = edge.getEid();
			}
		}
	}

	/** A link from a node in the tree to one not yet in it; the heaviest first. */
	private static final class Candidate implements Comparable<Candidate> {
		final Link link;
		final int from;
		final int to;

		Candidate(Link link, int from, int to) {
			this.link = link;
			this.from = from;
			this.to = to;
		}

		public int compareTo(Candidate o) {
			int c = Double.compare(o.link.weight, link.weight);
			if (c == 0) {
				c = Integer.compare(to, o.to);
			}
			if (c == 0) {
				c = Integer.compare(from, o.from);
			}
			return c;
		}
	}
}
