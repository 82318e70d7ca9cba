package ai.calc.select;

import java.util.List;

/**
 * Chooses some of the items of a list.
 */
public interface Selector<T> {

	/** The items chosen, in the order of items. */
	List<T> select(List<T> items);
}
