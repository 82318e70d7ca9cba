/*
 * Runs Euclidean and cosine similarity on the same two 20000-element random vectors and prints
 * both results, exercising both calculators at a large size.
 */
package ai.test.eigens;

import ai.calc.similarity.CosineSimilarity;
import ai.calc.similarity.EuclideanSimilarity;

import java.util.Random;
import java.util.Vector;

/**
 * @title TestGPUCalc.java
 * @description 测试大规模向量的相似度计算
 */
public class TestGPUCalc {
	public static void main(String[] args) {
		EuclideanSimilarity similarity=new EuclideanSimilarity();
		int size=20000;
		Vector<Double> a1=getRandomArray(size);
		Vector<Double> a2=getRandomArray(size);
		System.out.println(similarity.computeSimilarity(a1, a2));
		CosineSimilarity cosine=new CosineSimilarity();
		System.out.println(cosine.computeSimilarity(a1, a2));
	}
	
	private static Vector<Double> getRandomArray(int size){
		Vector<Double> vector=new Vector<>();
		Random rand=new Random();
		// Values come from Random.nextDouble, so every entry lies in [0, 1). No seed is given, so
		// each run produces different values.
		for(int i=0;i<size;i++) {
			vector.add(rand.nextDouble());
		}
		return vector;
	}
}
