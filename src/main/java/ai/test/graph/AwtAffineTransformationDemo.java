/*
 * Applies five affine transforms to the point (3, 4) and prints each matrix and result. Every
 * setTo call replaces the whole transform, so each step starts from the original point rather than
 * from the previous result.
 */
package ai.test.graph;

import java.awt.geom.AffineTransform;

/**
 * @title AwtAffineTransformationDemo.java
 */
public class AwtAffineTransformationDemo {
	public static void main(String[] args) {
		double[] srcPts = { 3.0d, 4.0d };
		double[] dstPts = new double[2];	
		AffineTransform transform = new AffineTransform();
		// 1.图像的平移
		System.out.println("平移前的坐标：(" + srcPts[0] + ", " + srcPts[1] + ")");
		transform.setToTranslation(-2.0d, 3.0d);
		System.out.println("平移变换矩阵：" + transform.toString());
		// Translating by (-2, 3) moves (3, 4) to (1, 7).
		transform.transform(srcPts, 0, dstPts, 0, 1);
		System.out.println("平移后的坐标：(" + dstPts[0] + ", " + dstPts[1] + ")\n");
		
		// 2.图像的比例缩放
		System.out.println("缩放前的坐标：(" + srcPts[0] + ", " + srcPts[1] + ")");
		transform.setToScale(2.0d, 0.5d);
		System.out.println("平移变换矩阵：" + transform.toString());
		// Scaling by 2 and 0.5 gives (6, 2).
		transform.transform(srcPts, 0, dstPts, 0, 1);
		System.out.println("缩放后的坐标：(" + dstPts[0] + ", " + dstPts[1] + ")\n");
		
		// 3.图像的剪切
		System.out.println("剪切前的坐标：(" + srcPts[0] + ", " + srcPts[1] + ")");
		transform.setToShear(2.0d, 3.0d);
		System.out.println("平移变换矩阵：" + transform.toString());
		// With shear factors 2 and 3, x' = 3 + 2*4 = 11 and y' = 3*3 + 4 = 13.
		transform.transform(srcPts, 0, dstPts, 0, 1);
		System.out.println("剪切后的坐标：(" + dstPts[0] + ", " + dstPts[1] + ")\n");
		
		// 4.图像以原点为轴旋转90°
		System.out.println("旋转前的坐标：(" + srcPts[0] + ", " + srcPts[1] + ")");
		transform.setToRotation(Math.PI / 2);
		System.out.println("平移变换矩阵：" + transform.toString());
		// A quarter turn about the origin sends (x, y) to (-y, x), giving about (-4, 3).
		transform.transform(srcPts, 0, dstPts, 0, 1);
		System.out.println("旋转后的坐标(以原点为中心)：(" + dstPts[0] + ", " + dstPts[1] + ")\n");
		
		// 5.图像以(-1,2)为中心点旋转90°
		System.out.println("旋转前的坐标：(" + srcPts[0] + ", " + srcPts[1] + ")");
		transform.setToRotation(Math.PI / 2, -1, 2);
		System.out.println("平移变换矩阵：" + transform.toString());
		// Relative to (-1, 2) the point is (4, 2), which turns to (-2, 4); adding the center back
		// gives (-3, 6).
		transform.transform(srcPts, 0, dstPts, 0, 1);
		System.out.println("旋转后的坐标(以(-1, 2)为中心)：(" + dstPts[0] + ", " + dstPts[1] + ")\n");
	}
}
