package ai.index.cluster;

import java.util.Collection;

/**
 * Merges nodes into regions.
 */
public interface NodeRegionMerger {

	/**
	 * The regions of the nodes (uids; a repeated uid counts once): every node is in exactly one
	 * region. Empty on a database error.
	 */
	Collection<NodeRegion> merge(Collection<Integer> uids);
}
