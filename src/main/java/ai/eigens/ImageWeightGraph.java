package ai.eigens;

import ai.utils.AiGlobal;
import ai.utils.eigens.MapGraph;

import java.util.Map;
import java.util.Map.Entry;

/**
 * The weights learned for image feature sequences, one map per feature kind (0 areas, 1 strip,
 * 2 structure): a sequence (its values joined by single spaces) -> {sum of the weights given to it,
 * how many times it was given one}. Kind k is kept in the map file of mapFile(k) in the data folder.
 */
public class ImageWeightGraph extends MapGraph {

	public static final int KINDS = 3;

	/** The map file of a kind. */
	public static String mapFile(int kind) {
		return AiGlobal.AI_DIRS[0] + "/image_weight_map_" + kind + ".txt";
	}

	/** Whether a kind is learned from raw (double) features by the model rather than unified IDs: the strip kind. */
	public static boolean isBitmap(int kind) {
		return kind == 1;
	}

	/** The stored map of a kind (empty when none). */
	public Map<String, Double[]> getMap(int kind) {
		return loadMap(mapFile(kind));
	}

	/** Adds the weight to the sequence's entry in the map. */
	public void distributeWeight(int[] eigens, double weight, Map<String, Double[]> map) {
		add(map, toKey(eigens), weight);
	}

	public void distributeWeight(double[] eigens, double weight, Map<String, Double[]> map) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < eigens.length; k++) {
			if (k > 0) {
				sb.append(' ');
			}
			sb.append(eigens[k]);
		}
		add(map, sb.toString(), weight);
	}

	/**
	 * The mean weight (sum of weights / sum of counts) of the map's sequences that have as many
	 * values as the given one, each no more than shift away from its counterpart; 0 when none.
	 */
	public double collectWeight(int[] eigens, Map<String, Double[]> map, int shift) {
		double sum = 0, count = 0;
		for (Entry<String, Double[]> entry : map.entrySet()) {
			String[] parts = entry.getKey().isEmpty() ? new String[0] : entry.getKey().split(" ");
			if (parts.length != eigens.length) {
				continue;
			}
			boolean near = true;
			for (int k = 0; k < parts.length && near; k++) {
				near = Math.abs(Double.parseDouble(parts[k]) - eigens[k]) <= shift;
			}
			if (near) {
				sum += entry.getValue()[0];
				count += entry.getValue()[1];
			}
		}
		return count == 0 ? 0 : sum / count;
	}

	private static void add(Map<String, Double[]> map, String key, double weight) {
		Double[] old = map.get(key);
		map.put(key, old == null ? new Double[] { weight, 1.0 } : new Double[] { old[0] + weight, old[1] + 1 });
	}

	protected static String toKey(int[] eigens) {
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
