/*
 * Finds region contours in a sample image and writes them as an overlay for visual checking. main
 * runs ImageProcess.recognize on the chosen file, runs MarchingSquares.getContours on every
 * recognised area, prints each area's main direction and contour count, and writes one image
 * combining the gray intensities, all area pixels and all contour points. testRaw exercises the
 * lower-level MarchingSquares entry points directly on a fixed file with a fixed threshold, and
 * paintContour draws a contour path onto an image built from a pixel array.
 */
package ai.test.image;

import ai.assertion.image.ImageAssertor;
import ai.filter.grow.MarchingSquares;
import ai.graph.Area;
import ai.graph.Node;
import ai.graph.Tuple;
import ai.service.imp.ImageProcess;
import ai.test.TestUtil;
import ai.utils.AiGlobal;
import ai.utils.FileUtils;
import ai.utils.image.ImageArrayUtils;
import ai.utils.image.ImageIOUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestContour extends TestUtil{

	private static final String inDir = "D:/Test/sample/rjh";
	private static final String outDir = "D:/Test/debug";

	/**
	 * Threshold and noise-kernel settings are shared with the main pipeline through AiGlobal so
	 * this test matches production contour extraction.
	 */
	private static final int thresholds[] = AiGlobal.AREA_CONTOUR_THRESHOLDS;
	private static final double kernel[] = AiGlobal.AREA_CONTOUR_NOISE_KERNEL;
	private static final int minGroupNum = 0;
	
	private static String[] flags = {
		"testgB.jpg",
	};
	
	public static void main(String[] args) {
		
		// The first value, from the arguments or the default flag, names an image inside inDir.
		String[] options = handlOptions(args,flags);
		String imgFile = inDir+"/"+options[0];
		File tmpFile = new File(imgFile);
		// The name is cut at its first dot, so "testgB.jpg" gives "testgB" and output goes to
		// D:/Test/debug/testgB_contours/testgB_contours.jpg; a file name without a dot makes
		// substring throw.
		String imgName = tmpFile.getName().substring(0,tmpFile.getName().indexOf("."));
		String imgDir = outDir+"/"+imgName+"_"+"contours";
		FileUtils.mkdir(imgDir);	
		String outPath = imgDir+"/"+imgName+"_contours"+".jpg";
		
		/**
		 * read input image data
		 */
		ImageArrayUtils itau = new ImageArrayUtils( imgFile );
		Integer[][] imageIntensities = itau.getImageIntensities(ImageArrayUtils._GRAY);
		Map<String, Object> recgResults = ImageProcess.recognize(imgFile);
		// recognize returns its results keyed by name; the "AREAS" entry holds the recognised
		// regions.
		List<Area<Integer>> areas = (List<Area<Integer>>)recgResults.get("AREAS");
		MarchingSquares ms = new MarchingSquares();
		Set<Tuple> contours = new HashSet<Tuple>();
		Set<Node> fields = new HashSet<Node>();
		int idx = 0;
		// Area pixels and contour points are gathered into sets so the single overlay written
		// afterwards shows all areas at once.
		for(Area<Integer> area: areas) {
			List<Node<Integer>> inner = area.getChilds();
			fields.addAll(inner);
			Set<Tuple<Integer>> tmp = ms.getContours( area,thresholds,kernel,minGroupNum);
			// Areas where getContours returns null are skipped, and idx only advances inside this
			// branch, so the printed area numbers count areas that have contours, not all areas.
			if(tmp != null) {		
				double direction = ms.mainDirection(tmp);
				System.out.println("area"+idx+" contours direction: "+direction);  
				// getContourNumber reads state left on ms by the getContours call just above, so
				// it must come after that call.
				int number = ms.getContourNumber();
				System.out.println("area"+(idx++)+" has "+number+" contours");  
				contours.addAll(tmp);
			}
		}
		
        /**
         * make image object by intensity array
         */
		//Contour Overlap Summary
		ImageAssertor.writeImageFromArray(
				outPath,
				imageIntensities,
				fields,
				contours);
		
		
	}
	
	public static void testRaw(String[] args) {

		String orgImage = "./data/c.jpg";
		String dstImage = "./data/c_out.jpg";

		BufferedImage bi = ImageIOUtils.readImage(orgImage);
		MarchingSquares marchingSquares = new MarchingSquares();
		// as a 1D array
		int[] input1 = ImageArrayUtils.imageToArray1D(bi);
		// Fixed cut-off passed to all three getContourPath / getContourPointSet calls so the three
		// outputs are comparable.
		int threshold = 50;
		GeneralPath contour1 = marchingSquares.getContourPath(input1, bi.getWidth(), bi.getHeight(), threshold);

		BufferedImage b = paintContour(ImageArrayUtils.arrayTo2D(input1, bi.getWidth(), bi.getHeight()), contour1);
		ImageIOUtils.writeImage(b, "jpg", dstImage);

		// as a 2D array
		dstImage = "F:/Temp/Output/output-2.jpg";
		int[][] input2 = ImageArrayUtils.imageToArray2D(bi);
		GeneralPath contour2 = marchingSquares.getContourPath(input2, threshold);

		b = paintContour(input2, contour2);
		ImageIOUtils.writeImage(b, "jpg", dstImage);
		
		dstImage = "F:/Temp/Output/output-3.jpg";
		// The third output marks each contour point straight into input2, indexed [y][x] because
		// rows are the y axis; input2 is changed only after the second image has been written.
		Set<Point> set=marchingSquares.getContourPointSet(input1, bi.getWidth(), bi.getHeight(), threshold);
		Iterator it=set.iterator();
		while(it.hasNext()) {
			Point p=(Point)it.next();
			input2[(int)p.getY()][(int)p.getX()]=-65535;
		}
		ImageIOUtils.writeImage(dstImage, "jpg", input2);
		
		System.out.println("Test Done!!");
	}

	/**
	 * Builds an image from the row-major pixel array, then strokes the path over it in red at 2
	 * pixels wide; the graphics context is disposed before the image is returned.
	 */
	public static BufferedImage paintContour(int[][] input, GeneralPath path) {

		BufferedImage b = ImageArrayUtils.array2dToImage(input);
		Graphics2D g2d = b.createGraphics();
		g2d.setBackground(Color.WHITE);
		g2d.setColor(Color.RED);
		BasicStroke bs = new BasicStroke(2.0f);
		g2d.setStroke(bs);
		g2d.draw(path);
		g2d.dispose();
		return b;
	}

}
