package ai.learning.seq;

import ai.dao.learning.LearningDao;
import ai.learning.LearningBean;

import java.sql.SQLException;
import java.util.ArrayList;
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
	 * The three phases for a single bean (VoiceLearning and VideoLearning override them); nothing is
	 * learned here and each gives 0.
	 */
	public int preLearn(LearningBean<T> lb) {
		return 0;
	}

	public int doLearn(LearningBean<T> lb) {
		return 0;
	}

	public int postLearn(LearningBean<T> lb) {
		return 0;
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

	/**
	 * Remembers the beans as one fragment (their tokens joined by single spaces) with the factor added
	 * to its weight (LearningDao); returns the fragment's id.
	 */
	public long rembPureNode(List<LearningBean<T>> beans, Double factor) throws SQLException {
		StringBuilder fragment = new StringBuilder();
		for (LearningBean<T> bean : beans) {
			if (fragment.length() > 0) {
				fragment.append(' ');
			}
			fragment.append(bean);
		}
		return new LearningDao().saveFragment(fragment.toString(), beans.size(), factor);
	}

	/**
	 * Every node tree over the words of the fragment (split at single spaces) in their order, each
	 * vertex joining two neighbouring parts: "A B C" gives "((A)((B)(C)))" and "(((A)(B))(C))";
	 * n words give Catalan(n - 1) trees.
	 */
	public static List<String> tillering(String fragment) {
		String[] words = fragment.split(" ");
		return tillering(words, 0, words.length);
	}

	private static List<String> tillering(String[] words, int from, int to) {
		List<String> result = new ArrayList<String>();
		if (to - from == 1) {
			result.add("(" + words[from] + ")");
			return result;
		}
		for (int cut = from + 1; cut < to; cut++) {
			for (String left : tillering(words, from, cut)) {
				for (String right : tillering(words, cut, to)) {
					result.add("(" + left + right + ")");
				}
			}
		}
		return result;
	}

	@Override
	public void close() {
	}
}
