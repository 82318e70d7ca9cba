package ai.simulate.search;

import java.util.List;
import java.util.Map;

/**
 * Ranks nodes by the trees they are found in.
 */
public interface TreeRanker<K, V> {

	/** The rank of each of the nodes, in their order (each once). */
	Map<K, V> rankNodes(List<K> nodes);
}
