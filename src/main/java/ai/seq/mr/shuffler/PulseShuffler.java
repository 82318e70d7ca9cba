package ai.seq.mr.shuffler;

import ai.learning.LearningBean;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cuts a sequence of beans (the steps of a pulse curve, the words of a text) into its runs of a
 * window of beans.
 */
public class PulseShuffler<T> {

	/**
	 * The run of window consecutive beans at every position where window beans fit, written as their
	 * tokens joined by single spaces, each with the number of times it occurs, in the order of first
	 * occurrence; empty for a null sequence or a window below 1.
	 */
	public Map<String, Double> shuffleSentce(List<LearningBean<T>> lbList, int window) {
		Map<String, Double> result = new LinkedHashMap<String, Double>();
		if (lbList == null || window < 1) {
			return result;
		}
		for (int i = 0; i + window <= lbList.size(); i++) {
			StringBuilder key = new StringBuilder();
			for (int k = i; k < i + window; k++) {
				if (k > i) {
					key.append(' ');
				}
				key.append(lbList.get(k));
			}
			result.merge(key.toString(), 1.0, Double::sum);
		}
		return result;
	}
}
