package ai.utils;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

/**
 * A Student-t test of a value against the values added: t = (value - mean) / (s * sqrt(1 + 1/n)) with n - 1
 * degrees of freedom; the value belongs unless its two-sided p-value is below alpha. Fewer than two values
 * accept nothing; values all equal accept only their own value.
 */
public class TDistributionClassifier implements RealDistributionClassifier {
	private final SummaryStatistics values = new SummaryStatistics();

	@Override
	public synchronized void addValue(double value) {
		values.addValue(value);
	}

	@Override
	public synchronized boolean classify(double value, double alpha) {
		long n = values.getN();
		if (n < 2)
			return false;
		double s = values.getStandardDeviation();
		if (s == 0)
			return value == values.getMean();
		double t = Math.abs(value - values.getMean()) / (s * Math.sqrt(1 + 1.0 / n));
		return 2 * (1 - new TDistribution(n - 1).cumulativeProbability(t)) >= alpha;
	}
}
