package ai.core;

import java.util.ArrayList;

/**
 * A data set: a header of attributes and its rows, kept by Weka's Instances.
 */
public class Instances extends AbstractInstances {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	public Instances(String name, FastVector attInfo, int capacity) {
		super(new weka.core.Instances(name, (ArrayList<weka.core.Attribute>) attInfo, capacity));
	}

	/** A copy of Weka's data set, its header and rows. */
	public Instances(weka.core.Instances dataset) {
		super(dataset);
	}
}
