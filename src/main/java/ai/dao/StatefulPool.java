package ai.dao;

import java.util.Map;
import java.util.Set;

/**
 * A pool whose items have states.
 */
public interface StatefulPool<P, S> {

	/**
	 * Each of the items that is in a state of the map's keys goes to the state of its value.
	 */
	void transition(Set<P> items, Map<S, S> transitions);
}
