package ai.simulate.search;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Matches inputs (the keywords of a query) to graph nodes.
 */
public interface InputProximityMatcher<T> {

	/**
	 * uid -&gt; score of each node that one of the inputs matches, the higher the closer; nodes null
	 * for every node the matcher knows, else only those of nodes.
	 */
	Map<Integer, Double> match(List<? extends T> inputs, Collection<Integer> nodes);
}
