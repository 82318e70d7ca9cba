/*
 * Fits a smooth curve through each point list and writes all the curves to one SVG file.
 * addCurvePath solves a tridiagonal system separately for x and y, producing two control points
 * per segment, and appends one cubic Bézier per segment. Paths accumulate in pathList across
 * calls, and createSVG draws all of them on a canvas sized to their combined bounds.
 */
package ai.test.graph;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.jfree.graphics2d.svg.SVGUtils;

/**
 * @title BezierCurveSVG.java
 * @description 通过贝塞尔曲线来实现矢量的片段曲线，并生成svg文件
 */
public class BezierCurveSVG {
	private ArrayList<GeneralPath> pathList;
	
	public BezierCurveSVG() {
		pathList=new ArrayList<>();
	}
	
	/**
	 * 生成子曲线路径（p0->p1->...->p_n）
	 * @param points  曲线的端点
	 */
	public void addCurvePath(Point2D.Double[] points) {
		// An empty list adds nothing, and a single point yields a path that holds only its start
		// position.
		if(points.length==0) {
			return;
		} 
		GeneralPath path=new GeneralPath();
		path.moveTo(points[0].x, points[0].y);
		if(points.length==1) {
			pathList.add(path);
			return;
		}
		double[] x=new double[points.length];
		double[] y=new double[points.length];
		for(int i=0; i<points.length; i++) {
			x[i]=points[i].x;
			y[i]=points[i].y;
		}
		//计算控制点
        double[][] controlX= computeControlPoints(x);
        double[][] controlY = computeControlPoints(y);
        //生成bezier曲线
        for( int j=1; j<points.length; j++) {
        	// Segment j runs from point j-1 to point j using control entry j-1 from both arrays,
        	// so n points give n-1 curves.
        	path.curveTo(
        			controlX[0][j-1], controlY[0][j-1], 
        			controlX[1][j-1], controlY[1][j-1], 
        			points[j].x, points[j].y);  
        }
        pathList.add(path);
	}
	
	/**
	 * 生成svg
	 * @return 按所有路径边界设置好尺寸和偏移的svg画布
	 */
	public SVGGraphics2D getSVGGraphic() {
		// pathList must not be empty here; createSVG checks this before calling.
		double minX=pathList.get(0).getBounds2D().getMinX(),
			minY=pathList.get(0).getBounds2D().getMinY(),
			maxX=pathList.get(0).getBounds2D().getMaxX(),
			maxY=pathList.get(0).getBounds2D().getMaxY();
		
		for(int i=1;i<pathList.size();i++) {
			double pathMinX=pathList.get(i).getBounds2D().getMinX();
			minX=pathMinX<minX?pathMinX:minX;
			double pathMinY=pathList.get(i).getBounds2D().getMinY();
			minY=pathMinY<minY?pathMinY:minY;
			double pathMaxX=pathList.get(i).getBounds2D().getMaxX();
			maxX=pathMaxX>maxX?pathMaxX:maxX;
			double pathMaxY=pathList.get(i).getBounds2D().getMaxY();
			maxY=pathMaxY>maxY?pathMaxY:maxY;
		}
		
		// Adding 20 to the span and translating by -min+10 leaves a 10-unit margin on every side.
		// For example, x bounds of 0 to 400 give a width of 420, with x=0 drawn at 10.
		int width = (int) (maxX-minX+20);
		int height = (int) (maxY-minY+20);
		SVGGraphics2D g2d=new SVGGraphics2D(width, height);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setStroke(new BasicStroke(2.0f));
		g2d.translate(-minX+10, -minY+10);
		return g2d;
	}
	
	/**
	 * Returns {p1, p2}, the first and second control coordinates of each of the n = k.length-1
	 * segments; addCurvePath ensures k.length is at least 2. w, b and v are the sub-diagonal,
	 * diagonal and super-diagonal, and p1 serves as both the right-hand side and the solution.
	 */
	private double[][] computeControlPoints( double[] k){  
		int n = k.length-1;  
        double[] p1 = new double[n];  
        double[] p2 = new double[n];  
        double[] w = new double[n];  
        double[] b = new double[n];  
        double[] v =new double[n];  
        
        // 赋值首端数据
        w[0] = 0;  
        b[0] = 2;  
        v[0] = 1;  
        p1[0] = k[0]+2*k[1];  
        
        //中间段数据 (n-2个数据点)
        for( int i=1; i<n-1; i++) {  
            w[i] = 1;  
            b[i] = 4;  
            v[i] = 1;  
            p1[i] = 4*k[i]+2*k[i+1];  
        }  
        
        //赋值末尾段数据
        w[n-1] = 2;  
        b[n-1] = 7;  
        v[n-1] = 0;  
        p1[n-1] = 8*k[n-1] + k[n];  
        
        //前向消元
        for( int i=1; i<n; i++) {  
            double m = w[i]/b[i-1];  
            b[i] = b[i] - m*v[i-1];  
            p1[i] = p1[i] - m*p1[i-1];  
        }  
        
        //解TDMA问题
        p1[n-1] =p1[n-1]/b[n-1];  
        for( int i=n-2; i>=0; i--) {   
        	p1[i] = (p1[i] - v[i]*p1[i+1])/b[i];  
        }
        // Each second control point mirrors the next segment's first control point about their
        // shared point k[i+1], so the curve's direction stays continuous at joints. The last one
        // sits midway between the end point and its segment's first control point.
        for( int i=0; i<n-1; i++) {   
        	p2[i] = 2*k[i+1]-p1[i+1];  
        }  
        p2[n-1] = 0.5*(k[n]+p1[n-1]);  

        return new double[][]{p1,p2};  
    }  
	
	/**
	 * 生成svg文件
	 * @param dstSVG	svg存放路径
	 */
	public void createSVG(String dstSVG) {
		// Write errors are printed rather than thrown, so the caller gets no sign of failure.
		if(pathList.size()==0) {
			return;
		}
		SVGGraphics2D g2d=this.getSVGGraphic();
		for(GeneralPath path:pathList) {
			g2d.draw(path);
		}
		try {
			SVGUtils.writeToSVG(new File(dstSVG), g2d.getSVGElement());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		Point2D.Double[] points1 = {
				new Point2D.Double(0, 11),
				new Point2D.Double(50,100),
				new Point2D.Double(60, 150),
				new Point2D.Double(0, 250),
		};
		
		Point2D.Double[] points2 = {
				new Point2D.Double(100, 277),
				new Point2D.Double(130, 372),
				new Point2D.Double(189,372),
				new Point2D.Double(170 ,172),
				new Point2D.Double(130,160),
				new Point2D.Double(100, 277)
		};
		
		 Point2D.Double[] points3 = new Point2D.Double[]{  
                 new Point2D.Double( 200,5 ),  
                 new Point2D.Double( 250,15 ),  
                 new Point2D.Double( 270,3 ),  
                 new Point2D.Double( 350,30 ),  
                 new Point2D.Double( 351,70 ),  
                 new Point2D.Double( 330,90 ),  
                 new Point2D.Double( 250,120 ),  
                 new Point2D.Double( 300,170 )  
         };  
         
		Point2D.Double[] points4 = {
				new Point2D.Double(300, 200),
				new Point2D.Double(400,200),
				new Point2D.Double(400, 400),
				new Point2D.Double(300,400),
				new Point2D.Double(290,200)
		};
		
		Point2D.Double[] points5 = {
				new Point2D.Double(120, 20),
				new Point2D.Double(135,15),
				new Point2D.Double(130, 35),
				new Point2D.Double(117,35)
		};
		
		String dstSVG="D:\\test.svg";
		
		BezierCurveSVG bezierCurveSVG=new BezierCurveSVG();
		bezierCurveSVG.addCurvePath(points1);
		bezierCurveSVG.addCurvePath(points2);
		bezierCurveSVG.addCurvePath(points3);
		bezierCurveSVG.addCurvePath(points4);
		bezierCurveSVG.addCurvePath(points5);
		bezierCurveSVG.createSVG(dstSVG);
		System.out.println("SVG file has been created: "+dstSVG);

	}
}
