package ai.learning.impl.seq;

import ai.learning.LearningBean;
import ai.learning.seq.SequenceBeanLearning;
import ai.utils.AiGlobal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Learns curves (sequences of slot beans) against indicator values, such as a PPG pulse against
 * its blood pressures and glucose.
 * <p>
 * A keyword of a window is the shape of window consecutive beans, taken at KEY_LENGTH points spread
 * evenly over them and written as their tokens joined by spaces ("3 5 8 ..."): the same pulse shape
 * at a slower beat gives the same keyword at a wider window.
 * <ul>
 * <li>preLearn counts the keywords of every position of the window; finalizeKeywords keeps them
 * (only those seen more than once when asked) for doLearn.</li>
 * <li>doLearn finds the kept keywords in a sequence at the window and counts each one, per
 * indicator, under the sequence's indicator value (eigenMap).</li>
 * <li>postLearn gives each keyword the count-weighted mean of its indicator values, merges it into
 * the stored model (count-weighted with what the model held) and empties the tables.</li>
 * <li>analysis gives the mean of the stored values of the keywords found in a sequence, each
 * counted as often as it occurs.</li>
 * </ul>
 * The tables are static: the phases of one training run on different instances and threads.
 * <p>
 * The model is the text file MODEL_FILE in the data folder, one keyword a line:
 * {@code keyword<TAB>value0<TAB>value1<TAB>...<TAB>count}.
 */
public class CurveLearning<T> extends SequenceBeanLearning<T> {

	/** Points of a keyword: the window of CurveProcess's analysis. */
	private static final int KEY_LENGTH = 13;
	/** How often a keyword must be seen to be kept when only the frequent ones are. */
	private static final int MIN_KEYWORD_COUNT = 2;

	public static final String MODEL_FILE = AiGlobal.AI_DIRS[0] + "/curve_map.txt";

	/** preLearn: window -> keyword -> count. */
	private static final Map<Integer, Map<String, Double>> candidates = new ConcurrentHashMap<Integer, Map<String, Double>>();
	/** The keywords doLearn looks for, set by finalizeKeywords. */
	private static volatile Set<String> keywords = new HashSet<String>();
	/** doLearn: keyword -> per indicator, indicator value -> count. */
	protected static ConcurrentHashMap<String, List<TreeMap<Integer, Integer>>> eigenMap = new ConcurrentHashMap<String, List<TreeMap<Integer, Integer>>>();

	public CurveLearning() {
	}

	/**
	 * Adds the keywords of the sequence at the window to the counts; returns the counts of that
	 * window so far.
	 */
	@Override
	public Map<String, Double> preLearn(List<LearningBean<T>> lbList, int window) {
		Map<String, Double> counts = candidates.computeIfAbsent(window, w -> new ConcurrentHashMap<String, Double>());
		for (String key : windowKeys(lbList, window)) {
			counts.merge(key, 1.0, Double::sum);
		}
		return counts;
	}

	@Override
	public synchronized void finalizeKeywords(boolean frequentOnly) {
		Set<String> result = new HashSet<String>();
		for (Map<String, Double> counts : candidates.values()) {
			for (Entry<String, Double> entry : counts.entrySet()) {
				if (!frequentOnly || entry.getValue() >= MIN_KEYWORD_COUNT) {
					result.add(entry.getKey());
				}
			}
		}
		keywords = result;
		candidates.clear();
	}

	/**
	 * Counts the kept keywords of the sequence at the window under its indicator values (weight[k]
	 * for indicator k); returns keyword -> count for this sequence.
	 */
	@Override
	public Map<String, Integer> doLearn(List<LearningBean<T>> lbList, int window, int[] weight) {
		Set<String> kept = keywords;
		Map<String, Integer> eigens = new HashMap<String, Integer>();
		for (String key : windowKeys(lbList, window)) {
			if (kept.contains(key)) {
				eigens.merge(key, 1, Integer::sum);
			}
		}
		synchronized (eigenMap) {
			for (Entry<String, Integer> entry : eigens.entrySet()) {
				List<TreeMap<Integer, Integer>> matrixList = eigenMap.get(entry.getKey());
				if (matrixList == null) {
					matrixList = new ArrayList<TreeMap<Integer, Integer>>();
					for (int k = 0; k < weight.length; k++) {
						matrixList.add(new TreeMap<Integer, Integer>());
					}
					eigenMap.put(entry.getKey(), matrixList);
				}
				for (int k = 0; k < matrixList.size(); k++) {
					matrixList.get(k).merge(weight[k], entry.getValue(), Integer::sum);
				}
			}
		}
		return eigens;
	}

	/**
	 * Merges what doLearn counted into the stored model and empties the tables. Returns null.
	 */
	@Override
	public Map<String, Double> postLearn(List<LearningBean<T>> lbList) {
		synchronized (eigenMap) {
			Map<String, double[]> model = loadModel();
			for (Entry<String, List<TreeMap<Integer, Integer>>> entry : eigenMap.entrySet()) {
				List<TreeMap<Integer, Integer>> matrixList = entry.getValue();
				int n = matrixList.size();
				double[] values = new double[n + 1];
				int count = 0;
				for (int k = 0; k < n; k++) {
					int sumCount = 0;
					double sum = 0;
					for (Entry<Integer, Integer> bucket : matrixList.get(k).entrySet()) {
						sumCount += bucket.getValue();
						sum += 1.0 * bucket.getKey() * bucket.getValue();
					}
					values[k] = sum / sumCount;
					count = sumCount;
				}
				values[n] = count;
				double[] old = model.get(entry.getKey());
				if (old != null && old.length == values.length) {
					double oldCount = old[n];
					for (int k = 0; k < n; k++) {
						values[k] = (old[k] * oldCount + values[k] * count) / (oldCount + count);
					}
					values[n] = oldCount + count;
				}
				model.put(entry.getKey(), values);
			}
			saveModel(model);
			eigenMap.clear();
			keywords = new HashSet<String>();
		}
		return null;
	}

	/**
	 * With no stored model, numIndicators zeros. Otherwise the mean of the stored values of the
	 * sequence's keywords at the window, each counted as often as it occurs; NaN each when none of
	 * them is stored.
	 */
	@Override
	public double[] analysis(List<LearningBean<T>> lbList, int window, int numIndicators) {
		double[] result = new double[numIndicators];
		Map<String, double[]> model = loadModel();
		if (model.isEmpty()) {
			return result;
		}
		int totalCount = 0;
		for (String key : windowKeys(lbList, window)) {
			double[] values = model.get(key);
			if (values == null) {
				continue;
			}
			for (int k = 0; k < numIndicators; k++) {
				result[k] += values[k];
			}
			totalCount++;
		}
		for (int k = 0; k < numIndicators; k++) {
			result[k] /= totalCount;
		}
		return result;
	}

	/**
	 * The keyword of every position where window beans fit, in order.
	 */
	private static List<String> windowKeys(List<? extends LearningBean<?>> lbList, int window) {
		List<String> result = new ArrayList<String>();
		if (lbList == null || window < 1) {
			return result;
		}
		int[] points = new int[KEY_LENGTH];
		for (int k = 0; k < KEY_LENGTH; k++) {
			points[k] = (int) Math.round(1.0 * k * (window - 1) / (KEY_LENGTH - 1));
		}
		for (int i = 0; i + window <= lbList.size(); i++) {
			StringBuilder key = new StringBuilder();
			for (int k = 0; k < KEY_LENGTH; k++) {
				if (k > 0) {
					key.append(' ');
				}
				key.append(lbList.get(i + points[k]));
			}
			result.add(key.toString());
		}
		return result;
	}

	/** The stored model, empty when there is none. */
	private static Map<String, double[]> loadModel() {
		Map<String, double[]> model = new LinkedHashMap<String, double[]>();
		File file = new File(MODEL_FILE);
		if (!file.isFile()) {
			return model;
		}
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] fields = line.split("\t");
				if (fields.length < 2) {
					continue;
				}
				double[] values = new double[fields.length - 1];
				for (int k = 1; k < fields.length; k++) {
					values[k - 1] = Double.parseDouble(fields[k]);
				}
				model.put(fields[0], values);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return model;
	}

	private static void saveModel(Map<String, double[]> model) {
		List<String> lines = new ArrayList<String>(model.size());
		for (Entry<String, double[]> entry : model.entrySet()) {
			StringBuilder line = new StringBuilder(entry.getKey());
			for (double value : entry.getValue()) {
				line.append('\t').append(value);
			}
			lines.add(line.toString());
		}
		try {
			File file = new File(MODEL_FILE);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
