package ai.dao.asynchron;

/**
 * A structure encoding (see ai.learn.struct.StructEncodingTree) with the probability of the
 * structure given its nodes.
 */
public class StructProbEntry {
	private final String encoding;
	private final double conditionalProb;

	/**
	 * @param encoding the structure encoding, null when no structure was found
	 * @param conditionalProb the probability of the structure given its nodes, 0 when none was found
	 */
	public StructProbEntry(String encoding, double conditionalProb) {
		this.encoding = encoding;
		this.conditionalProb = conditionalProb;
	}

	public String getEncoding() {
		return encoding;
	}

	public double getConditionalProb() {
		return conditionalProb;
	}

	@Override
	public String toString() {
		return encoding + ":" + conditionalProb;
	}
}
