/*
 * Builds one pair of six-number vectors in three shapes (a Vector<Double>, a Jama Matrix and a
 * ragged Tensor2D) and prints the Euclidean, cosine and Jaccard results for each shape through the
 * shared ISimilarity interface. Each algorithm object is created once and called with all three
 * pairs, so the shapes can be compared side by side.
 */
package ai.test.eigens;

import Jama.Matrix;

import ai.calc.similarity.CosineSimilarity;
import ai.calc.similarity.EuclideanSimilarity;
import ai.calc.similarity.JaccardSimilarity;
import ai.similarity.ISimilarity;
import ai.tensor.Tensor2D;

import java.util.Arrays;
import java.util.Vector;

/**
 * @title SimilarityDemo.java
 * @description 基于不同向量相似度算法实现的demo示例
 */
public class SimilarityDemo {
	public static void main(String[] args) {		
		// 1、初始化向量形式
		// arr、vector和矩阵Matrix形式
		double[] arr1={3,5,2,4,7,0};
		double[] arr2={5,9,6,8,3,4};
		Vector<Double> v1=new Vector<>(Arrays.asList(3.0,5.0,2.0,4.0,7.0,0.0));
		Vector<Double> v2=new Vector<>(Arrays.asList(5.0,9.0,6.0,8.0,3.0,4.0));
		// Jama's Matrix(double[], rows) reads the array column by column, so the six values become
		// a 3x2 matrix with columns {3,5,2} and {4,7,0}. The array length must divide evenly by
		// the row count.
		Matrix m1=new Matrix(arr1, 3); //3行，按列填充
		Matrix m2=new Matrix(arr2, 3);
		
		// Tensor2D形式
		Tensor2D t1=new Tensor2D();
		// The tensors hold the same six values as arr1 and arr2, split into rows of 2, 1 and 3
		// entries. Read row by row, each value in t1 keeps the same partner in t2 that it has in
		// the arrays, for example 5 with 9 and 0 with 4.
		t1.add(new Vector<>(Arrays.asList(5.0,2.0)));
		t1.add(new Vector<>(Arrays.asList(3.0)));
		t1.add(new Vector<>(Arrays.asList(4.0,7.0,0.0)));
		Tensor2D t2=new Tensor2D();
		t2.add(new Vector<>(Arrays.asList(9.0,6.0)));
		t2.add(new Vector<>(Arrays.asList(5.0)));
		t2.add(new Vector<>(Arrays.asList(8.0,3.0,4.0)));
		
		// 2、相似度计算(vector、matrix和tensor形式)
		// 欧式距离
		ISimilarity euclideanSimilarity=new EuclideanSimilarity();
		System.out.println("--Euclidean Similarity Demo: ");
		System.out.println("Euclidean Similarity (v1,v2) => "+euclideanSimilarity.computeSimilarity(v1, v2));
		System.out.println("Euclidean Similarity (m1,m2) => "+euclideanSimilarity.computeSimilarity(m1, m2));
		System.out.println("Euclidean Similarity (t1,t2) => "+euclideanSimilarity.computeSimilarity(t1, t2));
		// 余弦相似度
		ISimilarity cosineSimilarity=new CosineSimilarity();
		System.out.println("\n--Cosine Similarity Demo: ");
		System.out.println("Cosine Similarity (v1,v2) => "+cosineSimilarity.computeSimilarity(v1, v2));
		System.out.println("Cosine Similarity (m1,m2) => "+cosineSimilarity.computeSimilarity(m1, m2));
		System.out.println("Cosine Similarity (t1,t2) => "+cosineSimilarity.computeSimilarity(t1, t2));
		// 杰卡德相似度
		ISimilarity jaccardSimilarity=new JaccardSimilarity();
		System.out.println("\n--Jaccard Similarity Demo: ");
		System.out.println("Jaccard Similarity (v1,v2) => "+jaccardSimilarity.computeSimilarity(v1, v2));
		System.out.println("Jaccard Similarity (m1,m2) => "+jaccardSimilarity.computeSimilarity(m1, m2));
		System.out.println("Jaccard Similarity (t1,t2) => "+jaccardSimilarity.computeSimilarity(t1, t2));
	}
}
