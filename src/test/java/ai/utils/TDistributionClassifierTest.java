package ai.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The Student-t test of a value against the values added.
 */
class TDistributionClassifierTest {

	@Test
	void valuesNearTheAddedOnesBelongAndOutliersDoNot() {
		TDistributionClassifier c = new TDistributionClassifier();
		c.addValue(3);
		assertFalse(c.classify(3, 0.45), "one value gives no spread");
		c.addValue(3);
		assertTrue(c.classify(3, 0.45));
		assertFalse(c.classify(3.1, 0.45), "equal values accept only their own");

		for (double v : new double[] { 1, 2, 4, 5 }) {
			c.addValue(v);
		}
		// mean 3, s = sqrt(2), n = 6: t = (v - 3) / 1.5275 with 5 degrees of freedom
		assertTrue(c.classify(3.5, 0.45));
		assertFalse(c.classify(5, 0.45));
		assertTrue(c.classify(5, 0.2), "a smaller alpha rejects less");
		assertFalse(c.classify(9, 0.05));
		assertFalse(c.classify(-3, 0.05), "two-sided");
	}
}
