package ai.learning.select;

import ai.calc.select.Selector;
import ai.dao.asynchron.ShingleThresholdDao;
import ai.learning.text.SubstitutionString;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Chooses the keywords among (shingle, frequency) pairs by a threshold that follows the shingle
 * frequency table.
 * <p>
 * A pair is kept when its frequency reaches ratio times the mean frequency of the shingles of its
 * dimension (the count of characters of its text; ShingleThresholdDao), a dimension the table holds
 * none of having the threshold 0. Of the pairs kept, one whose text lies inside the longer text of
 * another pair kept is then left out when that pair's frequency is at least share times its own:
 * the shorter shingle is found mostly as part of the longer one. Pairs keep their order.
 * </p>
 */
public class DynamicKeywordThresholdSelector implements Selector<Pair<SubstitutionString, Double>> {

	private final double share;
	private final ShingleThresholdDao thresholdDao;
	private final double ratio;

	/**
	 * @param share the least share of a shorter shingle's frequency that a longer one holding it
	 *            must reach to replace it
	 * @param thresholdDao the mean frequencies of the dimensions
	 * @param ratio the threshold in means of the dimension
	 */
	public DynamicKeywordThresholdSelector(double share, ShingleThresholdDao thresholdDao, double ratio) {
		this.share = share;
		this.thresholdDao = thresholdDao;
		this.ratio = ratio;
	}

	public List<Pair<SubstitutionString, Double>> select(List<Pair<SubstitutionString, Double>> items) {
		List<Pair<SubstitutionString, Double>> kept = new ArrayList<Pair<SubstitutionString, Double>>();
		for (Pair<SubstitutionString, Double> p : items) {
			String text = p.getLeft().toFullString();
			if (value(p) >= ratio * thresholdDao.getAverageFrequency(text.length())) {
				kept.add(p);
			}
		}
		List<Pair<SubstitutionString, Double>> result = new ArrayList<Pair<SubstitutionString, Double>>();
		for (Pair<SubstitutionString, Double> p : kept) {
			String text = p.getLeft().toFullString();
			boolean inside = false;
			for (Pair<SubstitutionString, Double> q : kept) {
				String longer = q.getLeft().toFullString();
				if (longer.length() > text.length() && longer.contains(text) && value(q) >= share * value(p)) {
					inside = true;
					break;
				}
			}
			if (!inside) {
				result.add(p);
			}
		}
		return result;
	}

	private static double value(Pair<SubstitutionString, Double> p) {
		return p.getRight() == null ? 0 : p.getRight();
	}
}
