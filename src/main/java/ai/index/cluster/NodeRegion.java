package ai.index.cluster;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * A region: a group of nodes (uids, ascending) and its neighbours, the uids outside it joined to one
 * of its nodes by an edge.
 */
public class NodeRegion {
	private final Set<Integer> nodes;
	private final Set<Integer> neighbors;

	/**
	 * A region of the nodes, without neighbours.
	 */
	public NodeRegion(Collection<Integer> nodes) {
		this(nodes, Collections.<Integer> emptySet());
	}

	public NodeRegion(Collection<Integer> nodes, Collection<Integer> neighbors) {
		this.nodes = Collections.unmodifiableSet(new TreeSet<Integer>(nodes));
		this.neighbors = Collections.unmodifiableSet(new TreeSet<Integer>(neighbors));
	}

	public Set<Integer> getNodes() {
		return nodes;
	}

	public Set<Integer> getNeighbors() {
		return neighbors;
	}

	@Override
	public String toString() {
		return "NodeRegion" + nodes;
	}
}
