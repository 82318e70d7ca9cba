package ai.bp.utils;

import ai.bp.matrix.ParametersMatrix;
import ai.bp.matrix.RandomMatrix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentMap;

/**
 * A model of the Bayesian tuning: the 17 segmentation parameters (in the order of ParametersMatrix.KEYS)
 * as a double vector, with the loss they scored. update() applies the vector to the live parameter
 * matrix (the first value of each row, rounded). A model file holds one line KEY_[value] per parameter
 * and a line LOSS_[loss].
 */
public class ModelBayesianGraph {
	private static final String LOSS = "LOSS";
	private static final Random random = new Random();

	private double[] paras;
	private double loss = Double.NaN;

	/** Starts from the live parameters; a parameter with no value takes the middle of its range. */
	public ModelBayesianGraph() {
		ParametersMatrix pm = new SplitParametersGraph().getParamsMatrix();
		int[][] mins = RandomMatrix.getMins(), maxs = RandomMatrix.getMaxs();
		paras = new double[ParametersMatrix.KEYS.length];
		for (int i = 0; i < paras.length; i++) {
			int[] row = pm.getRow(i);
			paras[i] = row.length > 0 ? row[0] : (mins[i][0] + maxs[i][0]) / 2;
		}
	}

	public double[] getParas() {
		return paras;
	}

	/** Takes the vector as this model's parameters and applies it to the live matrix. */
	public void update(double[] paras) {
		this.paras = paras.clone();
		ParametersMatrix pm = new SplitParametersGraph().getParamsMatrix();
		for (int i = 0; i < this.paras.length; i++) {
			pm.setParameter(i, 0, (int) Math.round(this.paras[i]));
		}
	}

	public double getLoss() {
		return loss;
	}

	public void setLoss(double loss) {
		this.loss = loss;
	}

	/** Reads and applies a model file; false when it is missing or lacks a parameter or the loss. */
	public boolean load(String path) {
		double[] values = new double[ParametersMatrix.KEYS.length + 1];
		boolean[] found = new boolean[values.length];
		try {
			List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
			for (String line : lines) {
				int sep = line.indexOf("_[");
				if (sep < 0 || !line.endsWith("]")) continue;
				String key = line.substring(0, sep);
				int idx = LOSS.equals(key) ? ParametersMatrix.KEYS.length : Arrays.asList(ParametersMatrix.KEYS).indexOf(key);
				if (idx < 0) continue;
				values[idx] = Double.parseDouble(line.substring(sep + 2, line.length() - 1));
				found[idx] = true;
			}
		} catch (IOException | NumberFormatException e) {
			return false;
		}
		for (boolean f : found) {
			if (!f) return false;
		}
		update(Arrays.copyOf(values, ParametersMatrix.KEYS.length));
		loss = values[ParametersMatrix.KEYS.length];
		return true;
	}

	/** Writes the parameters and the loss as a model file. */
	public void dump(String path, ConcurrentMap<String, Object> results) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < paras.length; i++) {
			sb.append(ParametersMatrix.KEYS[i]).append("_[").append(paras[i]).append("]\n");
		}
		sb.append(LOSS).append("_[").append(loss).append("]\n");
		write(path, sb.toString());
	}

	/** Writes the header and one line "image: diagnosis" per result. */
	public void predictlog(String path, String header, ConcurrentMap<String, Object> results) {
		StringBuilder sb = new StringBuilder(header).append("\n");
		for (Map.Entry<String, Object> result : results.entrySet()) {
			sb.append(result.getKey()).append(": ").append(result.getValue()).append("\n");
		}
		write(path, sb.toString());
	}

	private static void write(String path, String text) {
		try {
			Files.createDirectories(Paths.get(path).toAbsolutePath().getParent());
			Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A vector drawn uniformly from the search space of RandomMatrix. */
	public double[] sample() {
		int[][] mins = RandomMatrix.getMins(), maxs = RandomMatrix.getMaxs();
		double[] x = new double[ParametersMatrix.KEYS.length];
		for (int i = 0; i < x.length; i++) {
			x[i] = mins[i][0] + random.nextDouble() * (maxs[i][0] - mins[i][0]);
		}
		return x;
	}

	public double[][] sample(int n) {
		double[][] xs = new double[n][];
		for (int i = 0; i < n; i++) {
			xs[i] = sample();
		}
		return xs;
	}

	/** The parameters as KEY_value pairs joined by "_". */
	public String stringParamsTag() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < paras.length; i++) {
			if (i > 0) sb.append("_");
			sb.append(ParametersMatrix.KEYS[i]).append("_").append(paras[i]);
		}
		return sb.toString();
	}
}
