package ai.utils.test;

import ai.graph.Area;
import ai.graph.Node;
import ai.grid.impl.AreaImpl;

import java.util.ArrayList;
import java.util.Set;

/**
 * Areas made from sets of nodes.
 */
public class GridFactory {

	/** An area of the nodes (each node then belongs to it). */
	public static Area<Integer> createArea(Set<Node<Integer>> nodes) {
		return new AreaImpl<Integer>(new ArrayList<Node<Integer>>(nodes));
	}
}
