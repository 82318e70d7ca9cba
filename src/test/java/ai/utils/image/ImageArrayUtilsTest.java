package ai.utils.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageArrayUtilsTest {

	private static final int W = 40;
	private static final int H = 30;
	private static final int DARK = 20;
	private static final int BRIGHT = 200;
	/** The two bright blobs: x 5..12, y 4..10 and x 25..34, y 15..24. */
	private static final Rectangle BLOB_A = new Rectangle(5, 4, 8, 7);
	private static final Rectangle BLOB_B = new Rectangle(25, 15, 10, 10);

	private static BufferedImage twoBlobs() {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(DARK, DARK, DARK));
		g.fillRect(0, 0, W, H);
		g.setColor(new Color(BRIGHT, BRIGHT, BRIGHT));
		g.fill(BLOB_A);
		g.fill(BLOB_B);
		g.dispose();
		return image;
	}

	private static boolean inBlob(int x, int y) {
		return BLOB_A.contains(x, y) || BLOB_B.contains(x, y);
	}

	/** A pixel whose 3x3 window (the Sobel window) holds both blob and ground pixels. */
	private static boolean onBorder(int x, int y) {
		boolean in = inBlob(x, y);
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (inBlob(x + dx, y + dy) != in) {
					return true;
				}
			}
		}
		return false;
	}

	private static byte[] encode(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(ImageIO.write(image, format, out));
		return out.toByteArray();
	}

	@Nested
	class ReadFile {

		@TempDir
		File dir;

		private ImageArrayUtils read() throws IOException {
			File png = new File(dir, "blobs.png");
			ImageIO.write(twoBlobs(), "png", png);
			return new ImageArrayUtils(png.getPath());
		}

		@Test
		void sizeAndShift() throws IOException {
			ImageArrayUtils itau = read();
			assertEquals(H, itau.getImageHeight());
			assertEquals(W, itau.getImageWidth());
			assertEquals(0, itau.getShiftHeight());
			assertEquals(0, itau.getShiftWidth());
		}

		@Test
		void intensitiesKeepTheBlobsWhereTheyWereDrawn() throws IOException {
			Integer[][] in = read().getImageIntensities(ImageArrayUtils._GRAY);
			assertEquals(H, in.length);
			assertEquals(W, in[0].length);
			for (int y = 0; y < H; y++) {
				for (int x = 0; x < W; x++) {
					assertEquals(inBlob(x, y) ? BRIGHT : DARK, in[y][x], "pixel x=" + x + " y=" + y);
				}
			}
		}

		@Test
		void gradientsAndMarksLieOnTheBlobBorders() throws IOException {
			ImageArrayUtils itau = read();
			Integer[][] grad = itau.getImageGradients(ImageArrayUtils._GRAY);
			Integer[][] marks = itau.getImageMarks(ImageArrayUtils._GRAY);
			for (int y = 0; y < H; y++) {
				for (int x = 0; x < W; x++) {
					String at = "pixel x=" + x + " y=" + y;
					if (onBorder(x, y)) {
						assertTrue(grad[y][x] >= ImageArrayUtils.MARK_THRESHOLD, at);
						assertEquals(255, marks[y][x], at);
					} else {
						assertEquals(0, grad[y][x], at);
						assertEquals(0, marks[y][x], at);
					}
				}
			}
			// A straight vertical edge from 20 to 200: Sobel 4*180, divided by 4.
			assertEquals(BRIGHT - DARK, grad[7][BLOB_A.x]);
		}

		@Test
		void writtenArrayReadsBackTheSame() throws IOException {
			Integer[][] in = read().getImageIntensities(ImageArrayUtils._GRAY);
			File out = new File(dir, "copy.png");
			ImageArrayUtils.writeImageFromArray(out.getPath(), "png", in);
			Integer[][] back = new ImageArrayUtils(out.getPath()).getImageIntensities(ImageArrayUtils._GRAY);
			for (int y = 0; y < H; y++) {
				for (int x = 0; x < W; x++) {
					assertEquals(in[y][x], back[y][x]);
				}
			}
		}
	}

	@Test
	void staticHelpersAreRowMajorGrey() {
		BufferedImage image = twoBlobs();
		int[] flat = ImageArrayUtils.imageToArray1D(image);
		int[][] grid = ImageArrayUtils.imageToArray2D(image);
		assertEquals(W * H, flat.length);
		assertEquals(BRIGHT, flat[BLOB_B.y * W + BLOB_B.x]);
		assertEquals(BRIGHT, grid[BLOB_B.y][BLOB_B.x]);
		assertEquals(DARK, grid[0][0]);
		assertEquals(0xFFFF0000, ImageArrayUtils.convertRGBToARGB(255, 0, 0));
	}

	@Test
	void imgTypeFromMagicBytes() throws IOException {
		BufferedImage rgb = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		assertEquals(".png", ImgType.getImageType(encode(rgb, "png")));
		assertEquals(".jpg", ImgType.getImageType(encode(rgb, "jpg")));
		assertEquals("", ImgType.getImageType("hello".getBytes()));
		assertEquals("", ImgType.getImageType(new byte[0]));
	}
}
