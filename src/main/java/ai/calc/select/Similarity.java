/*
 * Only pairs with j >= i are computed; each value is mirrored, so the matrix is symmetric by
 * construction.
 */
package ai.calc.select;

/**
 * 直方图相似度
 */
public class Similarity {

	/** 两两直方图交（各区间取小值之和）；归一化直方图时取值 0..1，对称 */
	public static double[][] colorSimMat(double[][] hist) {
		int n = hist.length;
		double[][] sim = new double[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = i; j < n; j++) {
				double s = 0;
				// Histograms of different lengths are compared over their shared bins only.
				int len = Math.min(hist[i].length, hist[j].length);
				for (int k = 0; k < len; k++) {
					s += Math.min(hist[i][k], hist[j][k]);
				}
				sim[i][j] = s;
				sim[j][i] = s;
			}
		}
		return sim;
	}
}
