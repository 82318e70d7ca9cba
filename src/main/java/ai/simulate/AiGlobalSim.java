/*
 * Constants for the tree simulation, added to those inherited from AiGlobalLrn.
 */
package ai.simulate;

import ai.learning.AiGlobalLrn;
import ai.utils.ServiceInfoConfig;

/**
 * Settings of the tree simulation.
 */
public interface AiGlobalSim extends AiGlobalLrn {
	/**
	 * Read once, when the interface is initialised, from the "rank" data directory.
	 */
	String CLUSTER_RANK_FILE_DIR = ServiceInfoConfig.getDataDir("rank");
	boolean IS_CLUSTERANK_PREPAIRED_SENSIBLE = false;
}
