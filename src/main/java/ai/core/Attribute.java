package ai.core;

import java.util.List;

/**
 * An attribute of a data set: Weka's Attribute (numeric, nominal or string by its values, date by its format).
 */
public class Attribute extends weka.core.Attribute {
	private static final long serialVersionUID = 1L;

	public Attribute(String name, int index) {
		super(name, index);
	}

	/** A null value list makes a string attribute. */
	@SuppressWarnings("unchecked")
	public Attribute(String name, FastVector values, int index) {
		super(name, (List<String>) values, index);
	}

	public Attribute(String name, String dateFormat, int index) {
		super(name, dateFormat, index);
	}
}
