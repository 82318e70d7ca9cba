package ai.learning.bean;

import java.util.Objects;

/**
 * One period of a sequence: its highest, lowest, first and last value. Beans of equal values are equal, so
 * that the maps keyed by beans count repeated sticks.
 */
public class NormalizableBean implements KStickBean<NormalizableBean> {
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

	@Override
	public boolean equals(Object o) {
		return o instanceof NormalizableBean b && maxValue == b.maxValue && minValue == b.minValue
				&& initialValue == b.initialValue && finalValue == b.finalValue;
	}

	@Override
	public int hashCode() {
		return Objects.hash(maxValue, minValue, initialValue, finalValue);
	}
}
