package ai.learning.bean;

/**
 * One period of a sequence: its highest, lowest, first and last value.
 */
public class NormalizableBean {
	private double maxValue;
	private double minValue;
	private double initialValue;
	private double finalValue;

	public NormalizableBean(double high, double low, double open, double close) {
		this.maxValue = high;
		this.minValue = low;
		this.initialValue = open;
		this.finalValue = close;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getInitialValue() {
		return initialValue;
	}

	public double getFinalValue() {
		return finalValue;
	}

	/** The change over the period, last value less first. */
	public double getDelta() {
		return finalValue - initialValue;
	}
}
