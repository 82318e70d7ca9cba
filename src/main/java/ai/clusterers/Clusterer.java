package ai.clusterers;

import ai.core.Instances;

/**
 * A clusterer built from a data set.
 */
public interface Clusterer {

	void buildClusterer(Instances data) throws Exception;

	int numberOfClusters() throws Exception;
}
