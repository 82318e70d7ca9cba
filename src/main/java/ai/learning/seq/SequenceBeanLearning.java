package ai.learning.seq;

import ai.learning.LearningBean;

import java.util.List;
import java.util.Map;

/**
 * Learning over sequences of beans in three phases: preLearn gathers the keywords of the
 * sequences, doLearn ties the keywords found in a sequence to its indicator values (the weights),
 * postLearn turns what was learned into the stored model; analysis reads the model back for a new
 * sequence. The phases do nothing here; the learners override those they use.
 */
public abstract class SequenceBeanLearning<T> implements AutoCloseable {

	public static final int PHASE_PRE_LEARN = 0;
	public static final int PHASE_LEARN = 1;
	public static final int PHASE_POST_LEARN = 2;

	/**
	 * Runs one phase: approach 0 preLearn(lbList, window), 1 doLearn(lbList, window, weights),
	 * 2 postLearn(lbList). Returns what the phase returns; null for any other approach.
	 */
	public Map<String, ?> learn(List<LearningBean<T>> lbList, int approach, int window, int[] weights) {
		switch (approach) {
		case PHASE_PRE_LEARN:
			return preLearn(lbList, window);
		case PHASE_LEARN:
			return doLearn(lbList, window, weights);
		case PHASE_POST_LEARN:
			return postLearn(lbList);
		default:
			return null;
		}
	}

	public Map<String, Double> preLearn(List<LearningBean<T>> lbList, int window) {
		return null;
	}

	public Map<String, Integer> doLearn(List<LearningBean<T>> lbList, int window, int[] weight) {
		return null;
	}

	public Map<String, Double> postLearn(List<LearningBean<T>> lbList) {
		return null;
	}

	/**
	 * Closes the keyword gathering of preLearn; frequentOnly keeps only the keywords seen more than
	 * once. Nothing to do here.
	 */
	public void finalizeKeywords(boolean frequentOnly) {
	}

	/**
	 * The numIndicators values the stored model gives for the sequence.
	 */
	public abstract double[] analysis(List<LearningBean<T>> lbList, int window, int numIndicators);

	@Override
	public void close() {
	}
}
