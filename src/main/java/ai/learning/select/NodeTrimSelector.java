package ai.learning.select;

import java.util.Collection;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Chooses what to delete from the graph for the encodings that were not chosen.
 */
public interface NodeTrimSelector {

	/**
	 * @param options node encodings (EncodingTreeUtil.parseNodeTree) that were not chosen
	 * @return (uids of the vertices to delete, uids of the edges to delete)
	 */
	Pair<Collection<Integer>, Collection<Integer>> filter(Collection<String> options);
}
