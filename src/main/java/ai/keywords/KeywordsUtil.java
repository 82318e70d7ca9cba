package ai.keywords;

import ai.dao.learning.LearningDao;
import ai.learning.LearningBean;
import ai.seq.mr.shuffler.PulseShuffler;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The keywords of the sequence learners, by window: a keyword of window n is a run of n beans written
 * as their tokens joined by single spaces (as PulseShuffler cuts them), with a weight. They are kept
 * in memory, shared by all instances and threads: mergeKeywords adds candidates (SlopeLearning),
 * extractKeywords takes the frequent fragments a text learner stored (TextLearning).
 */
public class KeywordsUtil<T> {

	/** window -> keyword -> weight. */
	private static final Map<Integer, Map<String, Double>> keywords = new ConcurrentHashMap<Integer, Map<String, Double>>();

	/**
	 * The number of keywords of all windows.
	 */
	public int getCount() {
		int count = 0;
		for (Map<String, Double> window : keywords.values()) {
			count += window.size();
		}
		return count;
	}

	/**
	 * Makes the keywords of window granularity the stored fragments of that many beans that weigh
	 * more than the mean of their dimension (LearningDao.getFrequentFragments), with their weights.
	 */
	public void extractKeywords(int granularity) throws SQLException {
		keywords.put(granularity, new ConcurrentHashMap<String, Double>(new LearningDao().getFrequentFragments(granularity)));
	}

	/**
	 * Adds the candidates' weights to the keywords of the window.
	 */
	public static void mergeKeywords(int window, Map<String, Double> candidates) {
		Map<String, Double> known = keywords.computeIfAbsent(window, w -> new ConcurrentHashMap<String, Double>());
		for (Entry<String, Double> entry : candidates.entrySet()) {
			known.merge(entry.getKey(), entry.getValue(), Double::sum);
		}
	}

	/**
	 * A copy of the keywords of the window with their weights; empty when it has none.
	 */
	public static Map<String, Double> getKeywords(int window) {
		Map<String, Double> known = keywords.get(window);
		return known == null ? new HashMap<String, Double>() : new HashMap<String, Double>(known);
	}

	/**
	 * Finds the keywords of the window in the sequence. "KEY": keyword -> how often its run occurs in
	 * the sequence (Map&lt;String, Integer&gt;); "STR": the keywords found, each in brackets, in the
	 * order of first occurrence, e.g. "(3 1 0)(1 0 -2)". When the window has no keywords yet, every
	 * run of the window counts as one.
	 */
	public Map<String, Object> lookupKeywords(List<LearningBean<T>> lbList, int window) {
		Map<String, Double> known = keywords.get(window);
		Map<String, Integer> found = new LinkedHashMap<String, Integer>();
		StringBuilder structure = new StringBuilder();
		for (Entry<String, Double> run : new PulseShuffler<T>().shuffleSentce(lbList, window).entrySet()) {
			if (known == null || known.isEmpty() || known.containsKey(run.getKey())) {
				found.put(run.getKey(), run.getValue().intValue());
				structure.append('(').append(run.getKey()).append(')');
			}
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("STR", structure.toString());
		result.put("KEY", found);
		return result;
	}
}
