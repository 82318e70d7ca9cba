/*
 * Both histograms map each point's value onto [0, 1], turn it into a bin index with bin and then
 * scale the row with normalize. The texture one reads theta by the point's flat row-major index;
 * the colour one reads the point's own value.
 */
package ai.calc.select;

import ai.graph.Area;
import ai.graph.Node;

import java.util.List;

/**
 * 区域直方图：每个区域一行，按 bins 个等宽区间统计，行和归一为 1（空区域全 0）
 */
public class AreaHistogram {

	/** 区域内各点的梯度方向 theta（按行优先 row * width + col 取，范围 [-π, π]）的直方图 */
	public static double[][] getTextureHist(double[] theta, int width,
			List<Area<Integer>> areas, int bins) {
		double[][] hist = new double[areas.size()][bins];
		for (int i = 0; i < areas.size(); i++) {
			for (Node<Integer> node : areas.get(i).getChilds()) {
				int idx = node.getData().getRow() * width + node.getData().getCol();
				// Points whose flat index falls outside theta are skipped and not counted.
				if (idx < 0 || idx >= theta.length) {
					continue;
				}
				// Maps [-π, π] onto [0, 1]; e.g. theta 0 gives 0.5, which is bin 4 of 8.
				double t = (theta[idx] + Math.PI) / (2 * Math.PI);
				hist[i][bin(t, bins)]++;
			}
			normalize(hist[i]);
		}
		return hist;
	}

	/** 区域内各点灰度（0..255）的直方图 */
	public static double[][] getColorHist(List<Area<Integer>> areas, int bins) {
		double[][] hist = new double[areas.size()][bins];
		for (int i = 0; i < areas.size(); i++) {
			for (Node<Integer> node : areas.get(i).getChilds()) {
				Integer v = node.getData().getValue();
				if (v == null) {
					continue;
				}
				// Dividing by 256 keeps 255 below 1: with 8 bins, 255 / 256 * 8 = 7.97, bin 7.
				hist[i][bin(v / 256.0D, bins)]++;
			}
			normalize(hist[i]);
		}
		return hist;
	}

	private static int bin(double t, int bins) {
		int b = (int) (t * bins);
		// Clamping puts t = 1 (theta = π) into the last bin and anything negative into bin 0.
		return Math.max(0, Math.min(bins - 1, b));
	}

	private static void normalize(double[] h) {
		double sum = 0;
		for (double d : h) {
			sum += d;
		}
		// A row that counted no points stays all zeros instead of dividing by 0.
		if (sum > 0) {
			for (int k = 0; k < h.length; k++) {
				h[k] /= sum;
			}
		}
	}
}
