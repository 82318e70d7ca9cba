package ai.calc.graph;

import ai.graph.Area;
import ai.graph.Node;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cuts an area at its necks: with more than one core (NarrowCalc), each node goes to the core
 * nearest to it in steps (to one of the 8 neighbours) inside the area.
 */
public class SplitArea {

	/**
	 * @return one node set per core (the whole area when it has fewer than two cores), then one set
	 * of the nodes no core reaches, if any
	 */
	public static List<Set<Node<Integer>>> split(Area<Integer> area, double width) {
		List<Set<Node<Integer>>> cores = new NarrowCalc().getCores(area, width);
		List<Set<Node<Integer>>> parts = new ArrayList<Set<Node<Integer>>>();
		if (cores.size() < 2) {
			parts.add(new LinkedHashSet<Node<Integer>>(area.getChilds()));
			return parts;
		}
		Map<Node<Integer>, int[]> labels = NarrowCalc.grow(NarrowCalc.index(area.getChilds()), cores, Integer.MAX_VALUE);
		Set<Node<Integer>> rest = new LinkedHashSet<Node<Integer>>();
		for (int i = 0; i < cores.size(); i++) {
			parts.add(new LinkedHashSet<Node<Integer>>());
		}
		for (Node<Integer> node : area.getChilds()) {
			int[] label = labels.get(node);
			(label == null ? rest : parts.get(label[0])).add(node);
		}
		if (!rest.isEmpty()) {
			parts.add(rest);
		}
		return parts;
	}
}
