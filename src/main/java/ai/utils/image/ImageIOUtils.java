package ai.utils.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Reading, writing and listing image files.
 */
public class ImageIOUtils {

	/**
	 * Reads an image file.
	 * @throws UncheckedIOException when the file cannot be read or is no image ImageIO knows
	 */
	public static BufferedImage readImage(String path) {
		try {
			BufferedImage image = ImageIO.read(new File(path));
			if (image == null) {
				throw new IOException("not a readable image: " + path);
			}
			return image;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the image to path in the given format ("jpg", "png", ...).
	 * @throws UncheckedIOException when the file cannot be written or no writer knows the format
	 */
	public static void writeImage(BufferedImage image, String format, String path) {
		try {
			if (!ImageIO.write(image, format, new File(path))) {
				throw new IOException("no image writer for format " + format);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes a pixel matrix ([row][column]) to path; the values are read as ImageArrayUtils.array2dToImage
	 * reads them (0-255: a grey level; any other value: an RGB pixel).
	 */
	public static void writeImage(String path, String format, int[][] pixels) {
		writeImage(ImageArrayUtils.array2dToImage(pixels), format, path);
	}

	/**
	 * The names (without the folder) of the files in dir whose suffix ImageIO can read, sorted by name;
	 * an empty list when dir is no folder.
	 */
	public static List<String> listImages(String dir) {
		List<String> result = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return result;
		}
		List<String> suffixes = Arrays.asList(ImageIO.getReaderFileSuffixes());
		for (File file : files) {
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			if (file.isFile() && dot >= 0 && suffixes.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
				result.add(name);
			}
		}
		result.sort(null);
		return result;
	}
}
