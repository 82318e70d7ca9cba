package ai.utils;

import java.util.List;

/**
 * Tells the nodes an item stands for.
 */
public interface NodeConverter<T> {

	/** The uids of the nodes the item stands for, in the order of its text. */
	List<Integer> toNodes(T item);
}
