package ai.simulate.search;

import java.util.List;
import java.util.Set;

/**
 * Searches the ranked trees of a category for the trees that the inputs I (keywords) name; N and W
 * are the node and weight types of the trees searched.
 */
public interface TreeSearch<I, N, W> {

	/** All the trees found, best first. */
	List<TreeSearchResult> searchTree(List<I> inputs);

	/** The limit best trees found, best first. */
	List<TreeSearchResult> searchTree(List<I> inputs, int limit);

	/** The limit best trees found for the inputs, the wildcard words taken out of them, best first. */
	List<TreeSearchResult> searchTree(List<I> inputs, Set<String> wildcards, int limit);
}
