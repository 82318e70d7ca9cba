package ai.calc;

/**
 * Combines per-part similarities into one expected similarity.
 */
public interface ExpectCalc {

	double calcExpect(double[] sizes, double[] similarities, double avgSize);
}
