/*
 * Fills two 10x15 sparse matrices with random entries, runs plus, minus and a product with a
 * transpose, and prints the non-zeros of the last result.
 */
package ai.test.graph;

import java.util.Random;

import org.ejml.data.DMatrixSparseCSC;
import org.ejml.simple.ops.SimpleOperations_SPARSE;

/**
 * @title EJMLSparseMatrixDemo.java
 * @description EJMLUtils,采用稀疏矩阵
 */
public class EJMLSparseMatrixDemo {
	private static Random rand = new Random();
	
	public static void main(String[] args) {
		// 1.创建矩阵（10*15）
		int m=10,n=15,nz=5; //10行，15列，非零元素的初始容量为5
		DMatrixSparseCSC m1=new DMatrixSparseCSC(m, n, nz);
		DMatrixSparseCSC m2=new DMatrixSparseCSC(m, n, nz);
		DMatrixSparseCSC m3=new DMatrixSparseCSC(m, n);
		
		// 2.给矩阵对应的索引赋随机值
		for(int i=0;i<nz;i++) {
			// Indices stay below 5 rows and 4 columns, and a repeated position overwrites the
			// earlier value, so each matrix holds at most 5 non-zeros.
			m1.set(rand.nextInt(5), rand.nextInt(4), rand.nextDouble());
		}
		for(int i=0;i<nz;i++) {
			m2.set(rand.nextInt(5), rand.nextInt(4), rand.nextDouble());
		}
		
		// 3.矩阵的基本计算
		SimpleOperations_SPARSE sparseOps=new SimpleOperations_SPARSE();
		sparseOps.plus(m1, m2, m3);
		sparseOps.minus(m1, m2, m3);
		DMatrixSparseCSC m2t=new DMatrixSparseCSC(n, m);
		sparseOps.transpose(m2, m2t);
		// m3 receives each result in turn, so only m1 times the transpose of m2 is printed. Its
		// non-zeros all lie in rows and columns 0 to 4.
		sparseOps.mult(m1, m2t, m3);
		
		// 4.输出矩阵的非零元素
		System.out.println("矩阵非零元素的个数："+m3.nz_length);
		m3.printNonZero();
	}
}
