package ai.core;

/**
 * One weighted row of attribute values: Weka's DenseInstance.
 */
public class Instance extends weka.core.DenseInstance {
	private static final long serialVersionUID = 1L;

	public Instance(double weight, double[] attValues) {
		super(weight, attValues);
	}

	public static double missingValue() {
		return weka.core.Utils.missingValue();
	}
}
