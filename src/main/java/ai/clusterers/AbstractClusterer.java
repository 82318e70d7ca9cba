package ai.clusterers;

import java.io.Serializable;

/**
 * The base of the clusterers.
 */
public abstract class AbstractClusterer implements Clusterer, Serializable {
	private static final long serialVersionUID = 1L;
}
