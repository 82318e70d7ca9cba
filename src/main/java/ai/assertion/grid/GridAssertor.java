package ai.assertion.grid;

import ai.graph.Area;
import ai.graph.Node;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks on the areas of a grid.
 */
public class GridAssertor {

	/** The share of the h x w grid the areas cover (their sizes added up / (h * w)); 0 for an empty grid. */
	public static double assertParts(List<Area<Integer>> areas, int h, int w) {
		double total = 0;
		for (Area<Integer> area : areas) {
			total += area.size();
		}
		return (long) h * w == 0 ? 0 : total / ((double) h * w);
	}

	/** True when no node belongs to two areas (no overlap). */
	public static boolean assertOverlap(List<Area<Integer>> areas) {
		Set<Node<Integer>> seen = new HashSet<Node<Integer>>();
		for (Area<Integer> area : areas) {
			for (Node<Integer> node : area.getChilds()) {
				if (!seen.add(node)) {
					return false;
				}
			}
		}
		return true;
	}
}
