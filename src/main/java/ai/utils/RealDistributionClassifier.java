package ai.utils;

/**
 * Decides whether a value belongs to the distribution of the values added to it.
 */
public interface RealDistributionClassifier {

	void addValue(double value);

	/** True when the value is not rejected at significance level alpha. */
	boolean classify(double value, double alpha);
}
