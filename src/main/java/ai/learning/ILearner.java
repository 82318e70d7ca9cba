package ai.learning;

/**
 * A learner of texts.
 */
public interface ILearner {

	/**
	 * Learns the text; returns what the learner counts as learned.
	 */
	int learn(String text);
}
