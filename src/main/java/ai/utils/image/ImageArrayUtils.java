package ai.utils.image;

import ai.bp.utils.SplitParametersGraph;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * An image read into matrices for the grid recognizer, plus static pixel-array helpers.
 * <p>
 * Every matrix is [row][column] = [y][x] over the whole image (height rows of width values), so the
 * matrices are not shifted against the image: getShiftHeight() and getShiftWidth() are 0.
 * The intensity of a channel is its 0-255 level; _GRAY is the mean (R+G+B)/3 (integer division). A grey
 * image (one band) gives its stored level on every channel.
 * </p>
 */
public class ImageArrayUtils {

	public static final int _GRAY = 0;
	public static final int _R = 1;
	public static final int _G = 2;
	public static final int _B = 3;

	/** The default of the split parameter EGT: a pixel whose gradient reaches it is marked (255) in getImageMarks. */
	public static final int MARK_THRESHOLD = 32;

	private final int[] pixels;
	private final int height;
	private final int width;

	/**
	 * Reads the image file.
	 * @throws java.io.UncheckedIOException when the file cannot be read as an image
	 */
	public ImageArrayUtils(String path) {
		this(readImage(path));
	}

	public ImageArrayUtils(BufferedImage image) {
		this.pixels = rgbPixels(image);
		this.height = image.getHeight();
		this.width = image.getWidth();
	}

	/**
	 * The 0-255 level of the channel (_GRAY, _R, _G or _B) at every pixel, [row][column].
	 */
	public Integer[][] getImageIntensities(int channel) {
		Integer[][] result = new Integer[height][width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[y][x] = intensity(pixels[y * width + x], channel);
			}
		}
		return result;
	}

	/**
	 * The gradient magnitude of the channel's intensities at every pixel, [row][column]: the two Sobel
	 * responses, each divided by 4 (so each lies in -255..255), combined as sqrt(gx^2 + gy^2), rounded
	 * and capped at 255. Pixels outside the image take the value of the nearest border pixel, so a flat
	 * image gives 0 everywhere.
	 */
	public Integer[][] getImageGradients(int channel) {
		Integer[][] in = getImageIntensities(channel);
		Integer[][] result = new Integer[height][width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int gx = at(in, y - 1, x + 1) + 2 * at(in, y, x + 1) + at(in, y + 1, x + 1)
						- at(in, y - 1, x - 1) - 2 * at(in, y, x - 1) - at(in, y + 1, x - 1);
				int gy = at(in, y + 1, x - 1) + 2 * at(in, y + 1, x) + at(in, y + 1, x + 1)
						- at(in, y - 1, x - 1) - 2 * at(in, y - 1, x) - at(in, y - 1, x + 1);
				double magnitude = Math.sqrt((double) gx * gx + (double) gy * gy) / 4.0;
				result[y][x] = (int) Math.min(255, Math.round(magnitude));
			}
		}
		return result;
	}

	/**
	 * The edge marks of the channel, [row][column]: 255 where the gradient (getImageGradients) is at
	 * least the live split parameter EGT (MARK_THRESHOLD by default), else 0.
	 */
	public Integer[][] getImageMarks(int channel) {
		Integer[][] gradients = getImageGradients(channel);
		int threshold = SplitParametersGraph.value("EGT");
		Integer[][] result = new Integer[height][width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[y][x] = gradients[y][x] >= threshold ? 255 : 0;
			}
		}
		return result;
	}

	/** Rows by which the matrices are shifted against the image: always 0 (they cover the whole image). */
	public int getShiftHeight() {
		return 0;
	}

	/** Columns by which the matrices are shifted against the image: always 0 (they cover the whole image). */
	public int getShiftWidth() {
		return 0;
	}

	public int getImageHeight() {
		return height;
	}

	public int getImageWidth() {
		return width;
	}

	/**
	 * Reads an image file.
	 * @throws java.io.UncheckedIOException when the file cannot be read as an image
	 */
	public static BufferedImage readImage(String path) {
		return ImageIOUtils.readImage(path);
	}

	/**
	 * Writes a grey image whose pixel [row][column] is the 0-255 level in the matrix.
	 * @throws java.io.UncheckedIOException when the file cannot be written
	 */
	public static void writeImageFromArray(String path, String format, Integer[][] levels) {
		int h = levels.length;
		int w = levels[0].length;
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster raster = out.getRaster();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				raster.setSample(x, y, 0, levels[y][x]);
			}
		}
		ImageIOUtils.writeImage(out, format, path);
	}

	/**
	 * Writes a colour image whose pixel [row][column] is the RGB in the matrix.
	 * @throws java.io.UncheckedIOException when the file cannot be written
	 */
	public static void writeImageFromArray(String path, String format, RGB[][] pixels) {
		int h = pixels.length;
		int w = pixels[0].length;
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				RGB p = pixels[y][x];
				out.setRGB(x, y, convertRGBToARGB(p.getR(), p.getG(), p.getB()));
			}
		}
		ImageIOUtils.writeImage(out, format, path);
	}

	/** The opaque ARGB int of the three 0-255 levels. */
	public static int convertRGBToARGB(int r, int g, int b) {
		return 0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}

	/**
	 * The image shrunk by factor: each result pixel is the mean colour of a factor x factor block; the
	 * result has ceil(height/factor) rows and ceil(width/factor) columns (the last blocks may be partial).
	 * @throws java.io.UncheckedIOException when the file cannot be read as an image
	 */
	public static RGB[][] reduceImage(String path, int factor) {
		BufferedImage in = readImage(path);
		int[] rgbs = rgbPixels(in);
		int h = (in.getHeight() + factor - 1) / factor;
		int w = (in.getWidth() + factor - 1) / factor;
		RGB[][] result = new RGB[h][w];
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				int r = 0, g = 0, b = 0, n = 0;
				for (int y = i * factor; y < Math.min((i + 1) * factor, in.getHeight()); y++) {
					for (int x = j * factor; x < Math.min((j + 1) * factor, in.getWidth()); x++) {
						int rgb = rgbs[y * in.getWidth() + x];
						r += (rgb >> 16) & 0xFF;
						g += (rgb >> 8) & 0xFF;
						b += rgb & 0xFF;
						n++;
					}
				}
				result[i][j] = new RGB(r / n, g / n, b / n);
			}
		}
		return result;
	}

	/** The grey levels ((R+G+B)/3) of the image, row-major (index y * width + x). */
	public static int[] imageToArray1D(BufferedImage bufferedImage) {
		int[] data = rgbPixels(bufferedImage);
		int[] grey = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			grey[i] = intensity(data[i], _GRAY);
		}
		return grey;
	}

	/** The grey levels ((R+G+B)/3) of the image, [row][column]. */
	public static int[][] imageToArray2D(BufferedImage bufferedImage) {
		return arrayTo2D(imageToArray1D(bufferedImage), bufferedImage.getWidth(), bufferedImage.getHeight());
	}

	/** A row-major array (index y * width + x) as a [height][width] matrix. */
	public static int[][] arrayTo2D(int[] input, int width, int height) {
		int[][] result = new int[height][width];
		for (int i = 0; i < height; i++) {
			System.arraycopy(input, i * width, result[i], 0, width);
		}
		return result;
	}

	/**
	 * An RGB image of a [row][column] matrix: a value 0-255 is a grey level; any other value is taken as
	 * an RGB int (so a colour set into a grey matrix, e.g. 0xFFFF0000, shows as that colour).
	 */
	public static BufferedImage array2dToImage(int[][] input) {
		int h = input.length;
		int w = input[0].length;
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int v = input[y][x];
				out.setRGB(x, y, v >= 0 && v <= 255 ? convertRGBToARGB(v, v, v) : v);
			}
		}
		return out;
	}

	/**
	 * The RGB int of every pixel, row-major. A one-band grey image gives (v, v, v) for its stored level v
	 * (scaled to 0-255): BufferedImage.getRGB would convert the linear grey to sRGB and brighten it
	 * (a stored 200 reads as 229).
	 */
	private static int[] rgbPixels(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		if (image.getColorModel().getColorSpace().getType() != ColorSpace.TYPE_GRAY
				|| image.getRaster().getNumBands() != 1) {
			return image.getRGB(0, 0, width, height, null, 0, width);
		}
		Raster raster = image.getRaster();
		int max = (1 << raster.getSampleModel().getSampleSize(0)) - 1;
		int[] result = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int v = raster.getSample(x, y, 0) * 255 / max;
				result[y * width + x] = convertRGBToARGB(v, v, v);
			}
		}
		return result;
	}

	private static int intensity(int rgb, int channel) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		switch (channel) {
		case _R:
			return r;
		case _G:
			return g;
		case _B:
			return b;
		default:
			return (r + g + b) / 3;
		}
	}

	/** The matrix value at (y, x), with coordinates outside the matrix moved to the nearest border. */
	private static int at(Integer[][] m, int y, int x) {
		int yy = Math.max(0, Math.min(m.length - 1, y));
		int xx = Math.max(0, Math.min(m[0].length - 1, x));
		return m[yy][xx];
	}
}
