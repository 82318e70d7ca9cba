package ai.core;

/**
 * The base of the data sets: Weka's Instances.
 */
public abstract class AbstractInstances extends weka.core.Instances {
	private static final long serialVersionUID = 1L;

	protected AbstractInstances(weka.core.Instances dataset) {
		super(dataset);
	}
}
