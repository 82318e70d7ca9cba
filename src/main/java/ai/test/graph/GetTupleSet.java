/*
 * Rasterises a fixed closed polygon into a small grayscale image and returns the coordinates of
 * its drawn pixels as tuples, giving a ready-made outline point set for tests. getTupleSet builds
 * the path and getPointSet draws it and scans the pixels. The image helpers turn the picture into
 * a row-major gray array and then into a [row][column] grid.
 */
package ai.test.graph;

import ai.graph.Tuple;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

public class GetTupleSet {

	/**
	 * Builds a closed test outline and returns its pixel points.
	 * @return the points lying on the outline
	 */
	public static Set<Tuple<Integer>> getTupleSet(){
		// The winding-rule argument only affects filling; this path is only stroked.
		GeneralPath path = new GeneralPath(0);
        
        // All vertices lie within x 10..14 and y 10..17, so the image built below is 15 by 18
        // pixels.
        path.moveTo(11, 10);
        path.lineTo(13, 10);
        path.lineTo(14, 12);
        path.lineTo(13, 13);
        path.lineTo(13, 14);
        path.lineTo(14, 15);
        path.lineTo(14, 16);
        path.lineTo(13, 17);
        path.lineTo(11, 17);
        path.lineTo(10, 15);
        path.lineTo(11, 14);
        path.lineTo(11, 13);
        path.lineTo(10, 12);
        path.lineTo(10, 11);
        path.lineTo(11, 10);
        path.closePath();
		
		return getPointSet(path);
	}
	
	/**
	 * Rasterises the path outline in white and collects the white pixels.
	 * @param path the outline to draw
	 * @return the pixel coordinates (x, y) on the outline
	 */
	private static Set<Tuple<Integer>> getPointSet(GeneralPath path){
		Set<Tuple<Integer>> s = new HashSet<Tuple<Integer>>(); 
		
		// The size is the bound's maximum plus one so the rightmost and bottom vertex pixels fit:
		// here maxX 14 and maxY 17 give a 15 by 18 image.
		BufferedImage image = new BufferedImage((int)path.getBounds().getMaxX()+1, (int)path.getBounds().getMaxY()+1,BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g2d = image.createGraphics();
		g2d.setBackground(Color.WHITE);
		g2d.setColor(Color.WHITE);
        BasicStroke bs = new BasicStroke(1f);
        g2d.setStroke(bs);
        g2d.draw(path);
        g2d.dispose();
        
        int[][] pArray = imageToArray2D(image);
        for (int i = 0 ; i < pArray.length ; i++) {
			for (int j = 0 ; j < pArray[0].length ; j++) {
				// Only pixels of value 255 count; row index i becomes y and column j becomes x in
				// the tuple, with 0 as its third value.
				if(pArray[i][j] == 255) {
					s.add(new Tuple<Integer>(j, i, 0));
				}
			}
		}
		return s;
	}


	public static int[][] arrayTo2D(int[] input, int width, int height) {
		int[][] result = new int[height][width];
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// Row-major layout: with width 15, the pixel at x=3, y=2 sits at 2*15+3 = 33.
				result[i][j] = input[i * width + j];
			}
		}
		return result;
	}

	public static int[][] imageToArray2D(BufferedImage bufferedImage) {
		return arrayTo2D(imageToArray1D(bufferedImage), bufferedImage.getWidth(), bufferedImage.getHeight());
	}

	public static int[] imageToArray1D(BufferedImage bufferedImage) {

		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();

		int[] imageData;

		// getRGB returns packed ARGB ints for the whole image, read row by row with a stride of
		// width.
		imageData = bufferedImage.getRGB(0, 0, width, height, null, 0, width);
		return convertRGBToGray(imageData);

	}

	public static int[] convertRGBToGray(int[] data) {

		int[] grayArray = new int[data.length];

		for (int i = 0; i < data.length; i++) {
			int R = ((data[i] >> 16) & 0xff);
			int G = ((data[i] >> 8) & 0xff);
			int B = (data[i] & 0xff);
			// Alpha bits are dropped; in a gray image R, G and B are equal, so white stays 255,
			// and mixed values truncate, e.g. (255+255+254)/3 = 254.
			grayArray[i] = (R + G + B) / 3;
		}

		return grayArray;

	}

}
