package ai.eigens;

import Jama.Matrix;
import ai.utils.AiGlobal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The stored image model: the three kind maps of ImageWeightGraph and a linear model learned from
 * the raw (bitmap) kind's map, kept in MODEL_FILE in the data folder as one line "model<TAB>b<TAB>w1...".
 * The linear model is a ridge least-squares fit of each sequence's mean weight (the label, +1/-1 in
 * training) on its values (shorter sequences padded with zeros); collectWeight(x) = b + w.x.
 */
public class ModelSVMGraph extends ImageWeightGraph {

	public static final String MODEL_FILE = AiGlobal.AI_DIRS[0] + "/image_svm_model.txt";
	private static final String MODEL_KEY = "model";
	private static final double RIDGE = 1e-6;

	@SuppressWarnings("unchecked")
	private Map<String, Double[]>[] maps = new Map[KINDS];
	private Double[] model;

	public ModelSVMGraph() {
		for (int k = 0; k < KINDS; k++) {
			maps[k] = new LinkedHashMap<String, Double[]>();
		}
	}

	/** Loads the stored kind maps and model; gives the model (null when none is stored). */
	public Double[] getModel() {
		for (int k = 0; k < KINDS; k++) {
			maps[k] = getMap(k);
		}
		model = loadMap(MODEL_FILE).get(MODEL_KEY);
		return model;
	}

	/** The kind maps (never null, each never null). */
	public Map<String, Double[]>[] getMaps() {
		return maps;
	}

	/** Takes the maps and writes them to their files (a null map is left as it is). */
	public void setMap(Map<String, Double[]>[] maps) {
		for (int k = 0; k < KINDS && k < maps.length; k++) {
			if (maps[k] != null) {
				this.maps[k] = maps[k];
				saveMap(mapFile(k), maps[k]);
			}
		}
	}

	/** Learns the model from the map, in memory only. */
	public void setSVM(Map<String, Double[]> map) {
		model = distributeWeight(map);
	}

	/** Takes the model and writes it to MODEL_FILE. */
	public void setModel(Double[] model) {
		this.model = model;
		Map<String, Double[]> m = new LinkedHashMap<String, Double[]>();
		m.put(MODEL_KEY, model);
		saveMap(MODEL_FILE, m);
	}

	/** The ridge least-squares linear model {b, w1..wn} of the map; null for an empty map. */
	public Double[] distributeWeight(Map<String, Double[]> map) {
		if (map == null || map.isEmpty()) {
			return null;
		}
		int dim = 0;
		for (String key : map.keySet()) {
			dim = Math.max(dim, split(key).length);
		}
		int n = map.size(), k = 0;
		double[][] x = new double[n][dim + 1];
		double[][] y = new double[n][1];
		for (Entry<String, Double[]> entry : map.entrySet()) {
			double[] v = split(entry.getKey());
			x[k][0] = 1;
			System.arraycopy(v, 0, x[k], 1, v.length);
			y[k][0] = entry.getValue()[1] == 0 ? 0 : entry.getValue()[0] / entry.getValue()[1];
			k++;
		}
		Matrix mx = new Matrix(x);
		Matrix xt = mx.transpose();
		Matrix a = xt.times(mx).plus(Matrix.identity(dim + 1, dim + 1).times(RIDGE));
		Matrix w = a.solve(xt.times(new Matrix(y)));
		Double[] result = new Double[dim + 1];
		for (int i = 0; i <= dim; i++) {
			result[i] = w.get(i, 0);
		}
		return result;
	}

	/** b + w.x with the model (values beyond its length are left out); 0 with no model. */
	public double collectWeight(double[] eigens) {
		if (model == null || model.length == 0) {
			return 0;
		}
		double r = model[0];
		for (int i = 0; i < eigens.length && i + 1 < model.length; i++) {
			r += model[i + 1] * eigens[i];
		}
		return r;
	}

	private static double[] split(String key) {
		if (key.isEmpty()) {
			return new double[0];
		}
		String[] parts = key.split(" ");
		double[] v = new double[parts.length];
		for (int i = 0; i < parts.length; i++) {
			v[i] = Double.parseDouble(parts[i]);
		}
		return v;
	}
}
