/*
 * Prints the matrix and the result of six JTS affine transforms applied to the point (3, 4). Each
 * setTo call replaces the whole matrix, srcPts is never changed, and dstPts is overwritten each
 * time.
 */
package ai.test.graph;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.util.AffineTransformation;

public class JtsAffineTransformationDemo {
	public static void main(String[] args) {
		Coordinate srcPts = new Coordinate(3, 4);
		Coordinate dstPts = new Coordinate();
		AffineTransformation t = new AffineTransformation();

		System.out.println("平移前的坐标：" +srcPts.toString());
		t.setToTranslation(-2, 3);// 平移变换（沿x负方向平移2个单位、沿y正方向平移3个单位）
		System.out.println("平移变换矩阵：" +t.toString());
		// Shifting (3, 4) by (-2, 3) gives (1, 7).
		t.transform(srcPts, dstPts);
		System.out.println("平移后的坐标：" +dstPts.toString()+"\n");

		System.out.println("缩放前的坐标：" +srcPts.toString());
		t.setToScale(2, 0.5);// 缩放变换（沿x方向放大2倍，沿y方向缩小2倍）
		System.out.println("缩放变换矩阵：" +t.toString());
		// Scaling (3, 4) by 2 and 0.5 gives (6, 2).
		t.transform(srcPts, dstPts);
		System.out.println("缩放后的坐标：" +dstPts.toString()+"\n");

		System.out.println("剪切前的坐标：" +srcPts.toString());
		t.setToShear(2, 3);// 剪切变换（新x坐标=原始x坐标 + 2×y坐标， 新y坐标=原始y坐标 + 3×x坐标）
		System.out.println("剪切变换矩阵：" +t.toString());
		// The result is (11, 13): 3 + 2*4 and 4 + 3*3.
		t.transform(srcPts, dstPts);
		System.out.println("剪切后的坐标：" +dstPts.toString()+"\n");

		System.out.println("旋转前的坐标：" +srcPts.toString());
		t.setToRotation(Math.PI/2);// 旋转(以原点为中心点旋转90度，逆时针旋转角度为正值)
		System.out.println("旋转变换矩阵(以原点为中心)：" + t.toString());
		// A quarter turn maps (x, y) to (-y, x), so (-4, 3), up to floating-point rounding.
		t.transform(srcPts, dstPts);
		System.out.println("旋转后的坐标：" +dstPts.toString()+"\n");

		System.out.println("旋转前的坐标：" +srcPts.toString());
		t.setToRotation(Math.PI/2, -1, 2);// 旋转(以(-1, 2)为中心点旋转90度)
		System.out.println("旋转变换矩阵(以(-1, 2)为中心)："+t.toString());
		// Relative to the centre the point is (4, 2), which turns to (-2, 4), so it lands at (-3,
		// 6).
		t.transform(srcPts, dstPts);
		System.out.println("旋转后的坐标：" +dstPts.toString()+"\n");

		System.out.println("翻转前的坐标：" + srcPts.toString());
		t.setToReflection(1, 0, 0, 1);// 翻转(沿点(1, 0)与点(0, 1)所在直线翻转，该直线上的点均不变)
		System.out.println("翻转变换矩阵：" +t.toString());
		// The line is x + y = 1, and reflecting in it maps (x, y) to (1 - y, 1 - x), here (-3,
		// -2).
		t.transform(srcPts, dstPts);
		System.out.println("翻转后的坐标：" +dstPts.toString()+"\n");
	}
}
