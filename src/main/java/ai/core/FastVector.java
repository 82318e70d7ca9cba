package ai.core;

/**
 * A growable list of attributes or values: Weka's FastVector.
 */
@SuppressWarnings("rawtypes")
public class FastVector extends weka.core.FastVector {
	private static final long serialVersionUID = 1L;
}
