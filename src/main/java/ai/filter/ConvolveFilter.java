package ai.filter;

/**
 * 可分离的二维卷积（同 MATLAB conv2(u, v, A)：先以 u 卷积每一列，再以 v 卷积每一行），结果与输入同大小，按行展开。
 */
public class ConvolveFilter {

	/** 边外取 0 */
	public static final int ZERO = 1;

	public ConvolveFilter() {
	}

	/**
	 * @param img [行][列]
	 * @param u 列方向（纵向）的核
	 * @param v 行方向（横向）的核
	 * @param mode ZERO：边外取 0；其它值：边外取最近的边上的值
	 * @return 按行展开的结果（下标 行 * 宽 + 列）
	 */
	public double[] conv2(int[][] img, double[] u, double[] v, int mode) {
		int height = img.length, width = img[0].length;
		double[] flat = new double[height * width];
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				flat[i * width + j] = img[i][j];
			}
		}
		return conv2(flat, width, u, v, mode);
	}

	/**
	 * @param img 按行展开的图像
	 * @param width 列数
	 */
	public double[] conv2(double[] img, int width, double[] u, double[] v, int mode) {
		int height = img.length / width;
		double[] tmp = new double[img.length];
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				tmp[i * width + j] = sum(img, width, height, i, j, u, true, mode);
			}
		}
		double[] result = new double[img.length];
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				result[i * width + j] = sum(tmp, width, height, i, j, v, false, mode);
			}
		}
		return result;
	}

	// 卷积：核翻转，核中心在 k.length / 2
	private static double sum(double[] a, int width, int height, int i, int j, double[] k, boolean vertical, int mode) {
		int c = k.length / 2;
		double s = 0;
		for (int t = 0; t < k.length; t++) {
			int off = c - t;
			int r = vertical ? i + off : i, col = vertical ? j : j + off;
			if (r < 0 || r >= height || col < 0 || col >= width) {
				if (mode == ZERO) {
					continue;
				}
				r = Math.max(0, Math.min(height - 1, r));
				col = Math.max(0, Math.min(width - 1, col));
			}
			s += k[t] * a[r * width + col];
		}
		return s;
	}
}
