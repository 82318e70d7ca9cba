package ai.dao;

import java.util.Collection;

/**
 * Items waiting to be processed. poll() hands items out; an item given back with returnItem() waits
 * again.
 */
public interface Pool<P> {

	/**
	 * At most limit waiting items, taken out of the pool; empty when none wait.
	 */
	Collection<P> poll(int limit);

	void returnItem(P item);

	void returnItem(Collection<P> items);
}
