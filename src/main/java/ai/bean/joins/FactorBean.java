package ai.bean.joins;

/**
 * A factor of the structures of one dimension: a pattern (the bracket encoding of a substructure)
 * and the share of the structures of that dimension that hold it.
 */
public class FactorBean {
	private final int dimension;
	private final String pattern;
	private final double factor;

	public FactorBean(int dimension, String pattern, double factor) {
		this.dimension = dimension;
		this.pattern = pattern;
		this.factor = factor;
	}

	public int getDimension() {
		return dimension;
	}

	public String getPattern() {
		return pattern;
	}

	public double getFactor() {
		return factor;
	}
}
