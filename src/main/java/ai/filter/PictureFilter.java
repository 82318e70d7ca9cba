/*
 * Smooths an RGB image channel by channel with 1-2-1 weights in both directions. It reads every
 * pixel from src and writes the result into the given image, or into a new one when none is given.
 */
package ai.filter;

import java.awt.image.BufferedImage;

/**
 * 识别前的图像平滑：每个颜色分量做 3 x 3 高斯（1 2 1）平滑，边外取最近的边上的值
 */
public class PictureFilter {

	private static final int[] KERNEL = {1, 2, 1};

	public PictureFilter() {
	}

	/**
	 * @param src 原图
	 * @param dst 结果写入的图（同大小）；为 null 时新建 TYPE_INT_RGB
	 * @return dst
	 */
	public BufferedImage filter(BufferedImage src, BufferedImage dst) {
		int width = src.getWidth(), height = src.getHeight();
		if (dst == null) {
			dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int r = 0, g = 0, b = 0;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						// The weight is the product of two 1-2-1 entries, so the nine weights form
						// 1 2 1 / 2 4 2 / 1 2 1, totalling 16.
						int w = KERNEL[dy + 1] * KERNEL[dx + 1];
						// Clamping the coordinates repeats the edge pixel for neighbours outside
						// the image.
						int rgb = src.getRGB(Math.max(0, Math.min(width - 1, x + dx)), Math.max(0, Math.min(height - 1, y + dy)));
						r += w * ((rgb >> 16) & 0xFF);
						g += w * ((rgb >> 8) & 0xFF);
						b += w * (rgb & 0xFF);
					}
				}
				// Adding 8 before dividing by 16 rounds to nearest, and alpha is forced opaque.
				// For example, a channel sum of 120 gives 128 / 16 = 8.
				dst.setRGB(x, y, 0xFF000000 | ((r + 8) / 16) << 16 | ((g + 8) / 16) << 8 | ((b + 8) / 16));
			}
		}
		return dst;
	}
}
