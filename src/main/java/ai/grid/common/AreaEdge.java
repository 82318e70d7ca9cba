/*
 * Wraps a set of nodes forming an area's edge. The set is kept as given, not copied, so changes to
 * it show through.
 */
package ai.grid.common;

import ai.graph.Node;

import java.util.Set;

/**
 * 区域的边（一组点）
 */
public class AreaEdge<T> {

	private final Set<Node<T>> edges;

	public AreaEdge(Set<Node<T>> edges) {
		this.edges = edges;
	}

	public Set<Node<T>> getEdges() {
		return edges;
	}

	public int size() {
		return edges.size();
	}

	public void print(String msg) {
		// Prints the message, the node count and each node as (row,col)=value.
		System.out.println(msg + " #" + edges.size() + " " + edges);
	}
}
