package ai.utils;

import ai.utils.image.ImageArrayUtils;
import ai.utils.image.ImageIOUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of the shape programs: grey images as row-major arrays, and matrices as text.
 */
public class ShapeUtils {

	/** The grey levels ((R+G+B)/3, 0-255) of an image file, row-major. */
	public static int[] readImg(String path) {
		return ImageArrayUtils.imageToArray1D(ImageIOUtils.readImage(path));
	}

	/** Writes row-major grey levels of the given width as an image in the format of the path's suffix. */
	public static void writeImg(String path, int[] gray, int width) {
		ImageIOUtils.writeImage(path, path.substring(path.lastIndexOf('.') + 1),
				ImageArrayUtils.arrayTo2D(gray, width, gray.length / width));
	}

	/** Prints the matrix to the console, one row a line, values separated by a space. */
	public static void printArray(int[][] array) {
		for (int[] row : array) {
			System.out.println(join(row, " "));
		}
	}

	/** Writes the matrix as text: one row a line, values separated by commas. */
	public static void write(String path, int[][] array) throws IOException {
		try (PrintWriter writer = new PrintWriter(path, StandardCharsets.UTF_8)) {
			for (int[] row : array) {
				writer.println(join(row, ","));
			}
		}
	}

	private static String join(int[] row, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < row.length; i++) {
			sb.append(i == 0 ? "" : separator).append(row[i]);
		}
		return sb.toString();
	}

	/** A row-major array as a matrix of the given width. */
	public static double[][] to2D(double[] flat, int width) {
		double[][] result = new double[flat.length / width][width];
		for (int i = 0; i < result.length; i++) {
			System.arraycopy(flat, i * width, result[i], 0, width);
		}
		return result;
	}

	public static double[] toDouble(int[] values) {
		double[] result = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i];
		}
		return result;
	}
}
