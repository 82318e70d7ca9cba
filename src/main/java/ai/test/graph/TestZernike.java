/*
 * Finds pairs of similar shapes in a directory of outline files. Each file, keyed by its name
 * without ".txt", is loaded as a matrix whose first row holds x and second row y coordinates.
 * zenlike reduces each outline to the magnitudes of its first seven Zernike moments and fills a
 * matrix of Pearson correlations between every pair. main prints the pairs that score above 0.95.
 */
package ai.test.graph;

import ai.shape.ComplexNumber;
import ai.shape.CorrelateCoeff;
import ai.shape.ZernikeMoments;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TestZernike {
	public static void main(String[] args) throws IOException {
		// Insertion order is kept, so index i in corrs and scoreMat matches the i-th key.
		LinkedHashMap<String, double[][]> map = new LinkedHashMap<>();
		File file = new File("/home/user/workspace/med");
		for(File f:file.listFiles()) {
			map.put(f.getName().replace(".txt", ""), loadMatrix(f.getAbsolutePath()));
		}

		// 特征提取
		double[][][] corrs=new double[map.size()][][];
		double[][] features=new double[map.size()][];
		int idx=0;
		for(Map.Entry<String, double[][]> e:map.entrySet()) {
			corrs[idx++] = e.getValue();
		}

		double[][] scoreMat = zenlike(corrs);
		for(int i=0;i<map.size();i++) {
			for(int j=0;j<map.size();j++) {
				// Pearson correlation is symmetric, so each similar pair is printed twice, once
				// per order; i != j skips each shape's score against itself.
				if(scoreMat[i][j]>0.95&& i!=j) {
					System.out.println(new ArrayList<String>(map.keySet()).get(i)+" "+new ArrayList<String>(map.keySet()).get(j)+" "+scoreMat[i][j]);
				}
			}
		}
	}


	/**
	 *
	 * @param corrs 坐标
	 * @return 两两之间的相关系数矩阵
	 */
	public static double[][] zenlike(double[][][] corrs){
		int size = corrs.length;
		//polygon轮廓点云数据的7阶Zernike矩特征
		double[][] features = new double[size][7];
		double[][] scoreMat = new double[size][size];

		for(int i=0; i<size; i++) {
			// Row 0 of each matrix is passed as x, row 1 as y, and the length of row 0 as the
			// point count.
			ComplexNumber[] cnMoments = ZernikeMoments.getZernikeMoments(20, corrs[i][0], corrs[i][1], corrs[i][0].length);
			if (cnMoments.length<7) {
				System.out.println("少于7阶矩形");
			}
			for (int j = 0; j < 7; j++) {
				// Only the magnitudes are kept, so each shape becomes a real vector of 7 values.
				features[i][j]=ComplexNumber.Abs(cnMoments[j]);
			}
		}

		// 计算两两之间的相似度
		for(int i=0;i<size;i++) {
			for(int j=0;j<size;j++) {
				scoreMat[i][j]=CorrelateCoeff.getPearsonCorrelation(features[i], features[j]);
			}
		}
		return scoreMat;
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
