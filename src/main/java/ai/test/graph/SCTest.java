/*
 * Matches two 2-D point sets by iterated shape-context registration and writes the matched index
 * pairs. main loads two comma-separated point files and writes copies of them. match then runs ten
 * rounds of shape-context features for both sets, a histogram cost matrix padded with dummy rows
 * and columns, and a Hungarian assignment. A thin-plate spline fitted on the matched pairs warps
 * the original X into the next round's XK. Outlier flags from each assignment feed the next
 * round's feature computation.
 */
package ai.test.graph;

import Jama.Matrix;

import ai.calc.graph.Hungarian;
import ai.shape.context.HistCost;
import ai.shape.context.ShapeContext;
import ai.shape.context.ThinPlateSpline;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SCTest {

	/**
	 * 正则化参数
	 */
	public static double lambda0 = 1;

	public static void main(String[] args) throws IOException {
		File dir = new File("./data");
		// listFiles order is unspecified. The first two files are used (the data folders beside
		// them are skipped), so the directory must hold at least two files.
		File[] files = dir.listFiles(File::isFile);
		double[][] X = loadMatrix(files[0].getAbsolutePath());
		double[][] Y = loadMatrix(files[1].getAbsolutePath());
		write("./x2.txt", X);
		write("./y2.txt", Y);
		match(X,Y);
		System.out.println();
	}

	public static void match(double[][] X, double[][] Y) throws IOException {
		ShapeContext sc = new ShapeContext();
		double[][] XK = X;

		int k = 0;
		int nsamp = XK.length > Y.length ? XK.length : Y.length;
		int[] out1 = new int[nsamp];
		int[] out2 = new int[nsamp];
		double ndum_frac = 0.25;
		double eps_dum = 0.25;
		// The dummy count is a quarter of nsamp, less the size difference already covered by
		// padding, and never below zero. With 100 and 80 points, round(25) - 20 = 5, so distMat is
		// 105 by 105.
		int ndum = (int) Math.round(ndum_frac * nsamp) - Math.abs(XK.length - Y.length);
		ndum = ndum > 0 ? ndum : 0;

		List<Integer> ingood = null;
		Integer[] cvec2 = null;
		while (k++ < 10) {
			double[][] feat1 = sc.compute(XK, -1.0, out1);
			double mean_dist = sc.getMean_dist();
			// Y's features are computed with the mean distance taken from XK, so both sets are
			// measured on one scale.
			double[][] feat2 = sc.compute(Y, mean_dist, out2);

			HistCost hc = new HistCost();
			double[][] mat = hc.compute(feat1, feat2);
			double lambda = 0;
			// The first round uses a regularisation 1000 times the later rounds' (lambda0 = 1).
			if (k == 1) {
				lambda = mean_dist * mean_dist * 1000;
			} else {
				lambda = mean_dist * mean_dist * lambda0;
			}

			// Rows past XK and columns past Y are dummies, which cost eps_dum.
			double[][] distMat = new double[nsamp + ndum][nsamp + ndum];
			for (int i = 0; i < distMat.length; i++) {
				for (int j = 0; j < distMat.length; j++) {
					if(i< XK.length && j<Y.length ) {
						distMat[i][j]=mat[i][j];
					}else {
						distMat[i][j]=eps_dum;
					}
				}
			}

			// cvec[i] is the column given to row i; a column at or past Y.length is a dummy, which
			// marks X point i as an outlier below.
			int[] cvec = Hungarian.assign(distMat);
			cvec2 = sortIndex(cvec);

			ingood = new ArrayList<>();
			out1 = new int[nsamp];
			out2 = new int[nsamp];
			for (int i = 0; i < Y.length; i++) {
				// cvec2[i] is used as the row matched to Y point i; a row at or past XK.length is
				// a dummy, so that Y point is flagged out.
				if (cvec2[i] < XK.length) {
					ingood.add(i);
				} else {
					out2[i] = 1;
				}
			}
			for (int i = 0; i < XK.length; i++) {
				if (cvec[i] >= Y.length) {
					out1[i] = 1;
				}
			}
			double[][] X2 = new double[ingood.size()][];
			double[][] Y2 = new double[ingood.size()][];
			for (int i = 0; i < ingood.size(); i++) {
				// Pairs are built from the original X, not the warped XK, so each round's spline
				// maps the original points onto Y.
				X2[i] = X[cvec2[ingood.get(i)]];
				Y2[i] = Y[ingood.get(i)];
			}
			ThinPlateSpline tps = new ThinPlateSpline();
			double[][] c = tps.tps(X2, Y2, lambda);
			double error_rate = tps.getErrorRate();
			// Transposing turns the two coefficient columns of c into rows ct[0] and ct[1] for
			// transform.
			double[][] ct = new Matrix(c).transpose().getArray();
			double[][] Z = tps.transform(X, ct[0], ct[1]);
			XK = Z;
			System.out.println("iter: " + k + ",ingood length: " + ingood.size() + " error rate:" + error_rate);
		}

		// ingood and cvec2 hold the last round's assignment; each output row is (index in X, index
		// in Y).
		double[][] match = new double[ingood.size()][2];
		for (int i = 0; i < ingood.size(); i++) {
			match[i][0] = cvec2[ingood.get(i)];
			match[i][1] = ingood.get(i);
		}
		write("./match.txt", match);
	}

	public static Integer[] sortIndex(int[] arr) {
		ArrayIndexComparator comparator = new ArrayIndexComparator(arr);
		Integer[] indexes = comparator.createIndexArray();
		Arrays.sort(indexes, comparator);
		return indexes;
	}

	public static void write(String path, double[][] points) throws IOException {

		StringBuffer buffer = new StringBuffer();

		for (double[] pos : points) {
			for (double value : pos) {
				// Every value, the last one included, is followed by a comma, and each row ends
				// with a carriage return.
				buffer.append(value + ",");
			}
			buffer.substring(0, buffer.length() - 2);
			buffer.append("\r");

		}

		BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(new File(path)), StandardCharsets.UTF_8));
		writer.write(buffer.toString());
		writer.flush();
		writer.close();
	}

	public static double[][] loadMatrix(String path) throws IOException {
		BufferedReader fis = new BufferedReader(new FileReader(new File(path)));
		StringBuffer sb = new StringBuffer();
		String tmp = null;
		while ((tmp = fis.readLine()) != null) {
			sb.append(tmp + "\n");
		}
		fis.close();
		String target = sb.toString();
		String[] lines = target.split("\n");
		double[][] data = new double[lines.length][];

		for (int i = 0; i < lines.length; i++) {
			// split drops trailing empty strings, so a row written as "1.0,2.0," reads back as two
			// values.
			String[] points = lines[i].split(",");
			double[] row = new double[points.length];
			for (int j = 0; j < row.length; j++) {
				row[j] = Double.valueOf(points[j]);
			}
			data[i] = row;
		}
		return data;
	}
}
