/*
 * Builds a normalised 1-D Gaussian kernel and blurs a grey matrix by passing it down the columns,
 * then along the rows, through ConvolveFilter.
 */
package ai.filter.fuzzy;

import ai.filter.ConvolveFilter;

/**
 * 高斯模糊：半径 radius（核长 2 * radius + 1），标准差 sigma（缺省 radius / 3）
 */
public class GaussianFilter {

	private final int radius;

	private final double sigma;

	public GaussianFilter(int radius) {
		// Sigma defaults to radius / 3 but is at least 0.5: radius 1 gives 0.5, and radius 6 gives
		// 2.0.
		this(radius, Math.max(radius / 3.0, 0.5));
	}

	public GaussianFilter(int radius, double sigma) {
		this.radius = radius;
		this.sigma = sigma;
	}

	/**
	 * 一维高斯核，和为 1
	 */
	public double[] gaussianKernel() {
		double[] k = new double[2 * radius + 1];
		double sum = 0;
		for (int i = -radius; i <= radius; i++) {
			// The weight is e^(-i²/2σ²). Radius 0 gives the single weight 1, so the blur leaves
			// the image unchanged.
			k[i + radius] = Math.exp(-(i * i) / (2 * sigma * sigma));
			sum += k[i + radius];
		}
		// Dividing by the total makes the weights sum to 1, which keeps overall brightness.
		for (int i = 0; i < k.length; i++) {
			k[i] /= sum;
		}
		return k;
	}

	/**
	 * 模糊一个灰度矩阵 [行][列]（边外取最近的边上的值），结果四舍五入并限在 0-255
	 */
	public int[][] filterGaussianBlur(int[][] input) {
		double[] k = gaussianKernel();
		int height = input.length, width = input[0].length;
		// Mode 0 is not ZERO, so pixels beyond the edge repeat the nearest edge value. The kernel
		// is symmetric, so flipping it changes nothing.
		double[] out = new ConvolveFilter().conv2(input, k, k, 0);
		int[][] result = new int[height][width];
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				result[i][j] = (int) Math.max(0, Math.min(255, Math.round(out[i * width + j])));
			}
		}
		return result;
	}
}
