package ai.eigens;

import ai.utils.eigens.MapGraph;

import java.util.Map;
import java.util.Map.Entry;

/**
 * The weights learned for curve keywords, kept in a map file (MAP_FILE_CURVE unless another is
 * given): a keyword (its eigens, whole numbers joined by single spaces) -> its weights, one per
 * indicator, followed by the count they were learned from.
 */
public class CurveWeightGraph extends MapGraph {

	private final String file;
	private Map<String, Double[]> map;

	public CurveWeightGraph() {
		this(MAP_FILE_CURVE);
	}

	/** Reads the map of the file (empty when there is none). */
	public CurveWeightGraph(String file) {
		this.file = file;
		this.map = loadMap(file);
	}

	public Map<String, Double[]> getMap() {
		return map;
	}

	/** Takes the map and writes it to the file. */
	public void setMap(Map<String, Double[]> map) {
		this.map = map;
		saveMap(file, map);
	}

	/**
	 * Gives the keyword the weights, learned from count occurrences: a new keyword takes them, a
	 * known one with as many weights the count-weighted mean of its weights and these. Only the map
	 * in memory changes (setMap writes it).
	 */
	public void distributeWeight(int[] eigens, double[] weights, int count) {
		String key = toKey(eigens);
		Double[] values = new Double[weights.length + 1];
		Double[] old = map.get(key);
		double oldCount = old != null && old.length == values.length ? old[weights.length] : 0;
		for (int k = 0; k < weights.length; k++) {
			values[k] = ((oldCount == 0 ? 0 : old[k] * oldCount) + weights[k] * count) / (oldCount + count);
		}
		values[weights.length] = oldCount + count;
		map.put(key, values);
	}

	/**
	 * The count-weighted mean of the weights of the map's keywords that have as many eigens as the
	 * given ones, each no more than shift away from its counterpart; null when there is none.
	 */
	public double[] collectWeights(int[] eigens, Map<String, Double[]> map, int shift) {
		double[] result = null;
		double total = 0;
		for (Entry<String, Double[]> entry : map.entrySet()) {
			String[] parts = entry.getKey().split(" ");
			if (parts.length != eigens.length || !isNear(parts, eigens, shift)) {
				continue;
			}
			Double[] values = entry.getValue();
			double count = values[values.length - 1];
			if (result == null) {
				result = new double[values.length - 1];
			}
			for (int k = 0; k < result.length && k < values.length - 1; k++) {
				result[k] += values[k] * count;
			}
			total += count;
		}
		if (result != null) {
			for (int k = 0; k < result.length; k++) {
				result[k] /= total;
			}
		}
		return result;
	}

	private static boolean isNear(String[] parts, int[] eigens, int shift) {
		for (int k = 0; k < eigens.length; k++) {
			if (Math.abs(Integer.parseInt(parts[k]) - eigens[k]) > shift) {
				return false;
			}
		}
		return true;
	}

	private static String toKey(int[] eigens) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < eigens.length; k++) {
			if (k > 0) {
				sb.append(' ');
			}
			sb.append(eigens[k]);
		}
		return sb.toString();
	}
}
