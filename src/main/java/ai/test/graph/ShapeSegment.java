/*
 * Reads a comma-separated numeric grid, finds the background pixels that touch the foreground
 * region, and walks them into an ordered contour. It then builds a distance matrix whose row i,
 * column j holds the distance from contour point i to the point j steps further along. It smooths
 * that matrix with a separable Gaussian and prints contour point pairs that sit at a 3×3 local
 * minimum and lie under 10 pixels apart. The steps must run in order: getBorder, then toImg, then
 * clockwiseTraverse. The smoothing runs through ConvolveFilter.conv2, which calls
 * FastConvolve.conv1d, which calls the in-place FFT; pad routines read the static CONSTANT_VAL
 * fields.
 */
package ai.test.graph;

import ai.utils.ShapeUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class ShapeSegment {
	public static void main(String[] args) throws IOException {
		// The path is relative to the working directory, and each line of the file becomes one row
		// of numbers.
		double[][] img = loadMatrix("./data2/8.txt");

		// 获取border
		int[][] border = getBorder(toInt(img), 0);

		// border中提取顺时针轮廓
		int[][] pts = clockwiseTraverse(border[0], toImg(img.length, img[0].length, border));
		write("./b.txt", pts);

		// 计算顺时针轮廓的contour curve
		double[][] distMat = pdist2(pts);
		// After the shift, cell (i, j) is the distance from pts[i] to pts[(i + j) % n], and column
		// 0 is all zeros.
		double[][] shifted = shiftEachRowByOne(distMat);
		// 对shifted做一个高斯滤波
		double[] ss = ConvolveFilter.gaussianFilter(shifted, 10, 3, ConvolveFilter.CONSTANT);

		// Each hit is (i, j): i is a contour index and j a step offset, both in 1..n-2, because
		// the outer ring is not searched.
		int[][] p = imregionalmin(ShapeUtils.to2D(ss, shifted[0].length));
		for (int i = 0; i < p.length; i++) {
			int[] a = pts[p[i][0]];
			// The modulo wraps past the contour's end; with n = 100 and hit (95, 10), b is pts[5].
			int[] b = pts[(p[i][1] + p[i][0]) % pts.length];
			// Only pairs whose straight-line distance is below 10 pixels are printed.
			if (edulianDist(a, b) < 10) {
				System.out.print("x: " + "(" + a[0] + "," + a[1] + ")");
				System.out.println("　－> y: " + "(" + b[0] + "," + b[1] + ")");
			}
		}
	}

	/**
	 * 提取边界信息, 判断的标准有两个
	 * 1. 边界周围的$3\times3$内，必须有大于4个点小于等于给定阈值
	 * 2. 边界周围的$3\times3$内，必须有一个点是大于给定阈值
	 * @param img 原始矩阵
	 * @param threshold 阈值，小于等于当前阈值为背景否则是前景
	 * @return 返回所有边界点
	 * */
	public static int[][] getBorder(int[][] img, int threshold){
		List<int[]> lst = new ArrayList<>();
		// Skipping the outer one-pixel frame keeps every 3×3 window inside the array. It also
		// means no returned point lies on the image edge, which clockwiseTraverse relies on when
		// it reads neighbours unchecked.
		for(int i = 1; i < img.length -1; i++){
			for(int j = 1; j < img[i].length - 1; j++){
				// The counts cover all nine cells, the centre included, so in + out is always 9.
				int in = 0,out = 0;
				for(int k = -1; k < 2; k++){
					for(int l = -1; l < 2; l++){
						if(img[i+k][j+l] <= threshold){
							in++;
						}else {
							out++;
						}
					}
				}
				// A point is kept only if it is background, has at least one foreground
				// 4-neighbour, and has at most four foreground cells in its window. A background
				// pixel with a foreground column of three on its right gives in = 6 and is kept;
				// one with five foreground cells around it gives in = 4 and is dropped.
				if(in > 4 && out > 0 && img[i][j] <= threshold
						&& (img[i-1][j] > threshold ||
						img[i][j-1] > threshold ||
						img[i+1][j] > threshold ||
						img[i][j+1] > threshold)) lst.add(new int[]{i, j});
			}
		}
		// Points come out in row-major scan order.
		int[][] border = new int[lst.size()][];
		for(int i = 0; i < lst.size();i++){
			border[i] = lst.get(i);
		}
		return border;
	}

	/**
	 * 给定边界，填充内部
	 * @param height 图像高度
	 * @param width 图像宽度
	 * @param points 前景点的坐标
	 * @return 二值图像
	 * */
	public static int[][] fillBorder(int height, int width, int[][] points){
		// rowMask[y] collects the x of every point in row y, and colMask[x] collects the y of
		// every point in column x.
		List<List<Integer>> rowMask = new ArrayList<>();
		List<List<Integer>> colMask = new ArrayList<>();
		for(int i = 0; i < height; i++) rowMask.add(new ArrayList<>());
		for(int i = 0; i < width; i++) colMask.add(new ArrayList<>());
		// Every point must satisfy 0 ≤ y < height and 0 ≤ x < width, or get(...) throws.
		for(int i=  0; i < points.length; i++){
			int y = points[i][0];
			int x = points[i][1];
			rowMask.get(y).add(x);
			colMask.get(x).add(y);
		}
		int[][] img = new int[height][width];
		// The outer ring of the result always stays 0.
		for(int i = 1; i < height - 1; i++){
			for(int j = 1; j < width - 1; j++){
				List<Integer> xlst = rowMask.get(i), ylst = colMask.get(j);
				// The lists are sorted in place on each pass; after the first sort, later sorts
				// leave them unchanged.
				Collections.sort(ylst);
				Collections.sort(xlst);
				boolean inX = false, inY = false;
				// The consecutive pairs of a sorted list cover its whole [min, max] range, so inY
				// is true exactly when the column holds at least two points and min ≤ i ≤ max.
				// With rows {3, 7, 12}, i = 9 matches the pair (7, 12).
				for(int k = 0; k < ylst.size() - 1; k++){
					if(ylst.get(k) <= i && i <= ylst.get(k+1)){
						inY = true; break;
					}
				}
				for(int k = 0; k < xlst.size() - 1; k++){
					if(xlst.get(k) <= j && j <= xlst.get(k+1)){
						inX = true; break;
					}
				}
				// A pixel is filled only when it lies within both its row's span and its column's
				// span; a row or column with fewer than two points fills nothing.
				if(!inX || !inY) continue;
				img[i][j] = 1;
			}

		}
		return img;
	}

	/**
	 * 将距离矩阵的每一个环形行平移一个pixel, 相当于使得每次iteration的前一项在后一项的前面
	 * */
	private static double[][] shiftEachRowByOne(double[][] mat){
		// Row i is rotated left by i places, with the width taken from row 0. For n = 4, row 1
		// [m10 m11 m12 m13] becomes [m11 m12 m13 m10].
		double[][] s = new double[mat.length][mat[0].length];
		for(int i = 0; i < mat.length; i++){
			for(int j = 0; j < mat[0].length; j++){
				s[i][j] = mat[i][(i+j)%mat[0].length];
			}
		}

		return s;
	}

	/**
	 * 计算points之间的欧拉距离
	 * */
	private static double[][] pdist2(int[][] pts){
		double[][] distMat = new double[pts.length][pts.length];
		for(int i = 0; i < pts.length; i++){
			// Starting j at i computes each pair once and mirrors it, so the diagonal is 0 and the
			// matrix is symmetric.
			for(int j = i; j < pts.length; j++){
				distMat[i][j] = edulianDist(pts[i], pts[j]);
				distMat[j][i] = distMat[i][j];
			}
		}

		return distMat;
	}

	public static double edulianDist(int[] a, int[] b){
		// The squares and their sum are computed in int before the square root, so the result is
		// exact only while dx² + dy² fits in an int.
		return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]));
	}

	/**
	 * 找到区域局部最小点, 只判断$3\times3$区域时
	 * 因为有可能是半圆, 所以要先通过 $\sigma=3; N=10$的高斯滤波
	 * */
	private static int[][] imregionalmin(double[][] img){
		List<int[]> lst = new ArrayList<>();
		// Only interior cells are tested, so minima on the outer ring are never reported.
		for(int i = 1; i < img.length - 1; i++){
			for(int j = 1; j < img[i].length - 1; j++){
				boolean peak = true;
				for(int k = -1; k < 2; k++){
					for(int l = -1; l < 2; l++){
						// A cell qualifies when no neighbour is strictly smaller, so every cell of
						// a flat plateau qualifies. The break leaves only the inner loop, but the
						// flag stays false.
						if(img[i][j] > img[i+k][j+l]) {
							peak = false;
							break;
						}
					}
				}
				if(peak) lst.add(new int[]{i, j});
			}
		}

		int[][] result = new int[lst.size()][];
		for(int i = 0; i < lst.size(); i++){
			result[i] = lst.get(i);
		}

		return result;
	}

	private static int[][] toInt(double[][] img){
		// The output size comes from row 0, so no row may be longer than the first.
		int[][] newImg = new int[img.length][img[0].length];
		for(int i = 0; i < img.length; i++){
			for(int j = 0; j < img[i].length; j++){
				// The cast truncates toward zero: 0.9 becomes 0 and -1.7 becomes -1.
				newImg[i][j] = (int)img[i][j];
			}
		}
		return newImg;
	}

	/**
	 * 邻域编号:
	 * x0(x-1, y-1) x1(x-1, y) x2(x-1, y+1)
	 * x7(x, y-1) y(x, y) x3(x,y+1)
	 * x6(x+1, y-1) x5(x+1, y) x4(x+1,y+1)
	 * */
	public static int[][] clockwiseTraverse(int[] start, int[][] img){
		List<int[]> lst = new ArrayList<>();
		Set<String> visited = new HashSet<>();
		// x is the row and y the column; ori = 1 makes the first scan start at the neighbour
		// above.
		int x = start[0], y = start[1], ori = 1;
		int[][] clockwise = new int[][]{
				{-1, -1}, {-1, 0}, {-1, 1}, {0, 1}, {1, 1}, {1, 0}, {1, -1}, {0, -1}
		};
		int next;
		while (true){
			// Points are keyed by their string form such as "[3, 5]", so equal coordinates match
			// across distinct arrays.
			visited.add(Arrays.toString(new int[]{x, y}));
			lst.add(new int[]{x, y});
			// Neighbours are read without bounds checks, so start and every cell equal to 1 must
			// lie at least one cell inside the edge.
			int X0 = img[x - 1][y - 1],
					X1 = img[x - 1][y],
					X2 = img[x - 1][y + 1],
					X3 = img[x][y + 1],
					X4 = img[x + 1][y + 1],
					X5 = img[x + 1][y],
					X6 = img[x + 1][y - 1],
					X7 = img[x][y - 1];
			int[] oris = {X0, X1, X2, X3, X4, X5, X6, X7};
			next = -1;
			for(int i = 0; i < oris.length; i++){
				// The scan runs clockwise from index ori through all eight neighbours, and the
				// first unvisited cell equal to 1 wins.
				int pos = (i + ori) % 8;
				if(oris[pos] != 1) continue;
				if(visited.contains(Arrays.toString(new int[]{x + clockwise[pos][0], y + clockwise[pos][1]}))) continue;
				next = (i + ori) % 8;
				break;
			}
			// The walk ends at the first pixel with no unvisited 1-neighbour; it never returns to
			// start, and pixels on side branches it passed are left out.
			if(next == -1) break;
			// ori becomes the direction pointing back to the pixel just left. After a step right
			// (3), ori is 7 (left): that cell is visited and skipped, so the scan goes on through
			// up-left, up, up-right and so on.
			ori = (next + 4) % 8;
			x += clockwise[next][0];
			y += clockwise[next][1];
		}
		int[][] result = new int[lst.size()][];
		for(int i = 0; i < lst.size(); i++){
			result[i] = lst.get(i);
		}
		return result;
	}

	/**
	 * 深度优先遍历3*3的图像
	 * */
	@Deprecated
	public static int[][] dfs(int[] start, int[][] img){
		// This is an iterative depth-first walk over the 8-connected cells with positive values,
		// listed in the order they leave the stack.
		Stack<int[]> stack = new Stack<>();
		Set<String> visited = new HashSet<>();
		List<int[]> lst = new ArrayList<>();
		stack.add(start);
		while (stack.size() > 0){
			int[] first = stack.pop();
			lst.add(first);
			visited.add(Arrays.toString(first));
			int x = first[0], y = first[1];
			for(int i = -1; i < 2; i++){
				for(int j = -1; j < 2; j++){
					// Cells with values ≤ 0 are skipped, and neighbours are read without bounds
					// checks, so the region must not touch the image edge.
					if(img[x + i][y + j] <= 0 || visited.contains(Arrays.toString(new int[]{x + i, y + j}))) continue;
					stack.add(new int[]{x + i, y + j});
				}
			}
		}

		int[][] result = new int[lst.size()][];
		for(int i = 0; i < lst.size(); i++){
			result[i] = lst.get(i);
		}

		return result;
	}

	private static int[][] toImg(int height, int width, int[][] pts){
		// The result is a binary image with 1 at each point; every point must lie inside height ×
		// width, and duplicate points are harmless.
		int[][] img = new int[height][width];
		for(int i = 0; i < pts.length; i++){
			img[pts[i][0]][pts[i][1]] = 1;
		}

		return img;
	}

	private static void write(String path, int[][] mat) throws IOException {

		StringBuffer buffer = new StringBuffer();
		// Each value is followed by a comma, and each row ends with a carriage return.
		for(int[] row: mat){
			for(int value: row) buffer.append(value + ",");
			buffer.substring(0, buffer.length() - 2);
			buffer.append("\r");
		}

		// FileOutputStream replaces any existing file at path; the text is encoded as UTF-8.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(path)), StandardCharsets.UTF_8));
		writer.write(buffer.toString());

		writer.flush();
		writer.close();
	}

	private static void write(String path, double[][] mat) throws IOException {

		StringBuffer buffer = new StringBuffer();
		for(double[] row: mat){
			for(double value: row) buffer.append(value + ",");
			buffer.substring(0, buffer.length() - 2);
			buffer.append("\r");
		}

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(path)), StandardCharsets.UTF_8));
		writer.write(buffer.toString());

		writer.flush();
		writer.close();
	}

	private static double[][] loadMatrix(String path) throws IOException {
		// FileReader decodes with the platform's default charset.
		BufferedReader reader = new BufferedReader(new FileReader(new File(path)));
		StringBuffer sb = new StringBuffer();
		String tmp = null;
		// readLine accepts \n, \r or \r\n as a line end.
		while ((tmp = reader.readLine()) != null){
			sb.append(tmp + "\n");
		}
		reader.close();
		String target = sb.toString();
		// split drops trailing empty strings, so a final newline adds no row. A blank line in the
		// middle yields an empty field, which Double.valueOf rejects with NumberFormatException.
		String[] lines = target.split("\n");
		double[][] data = new double[lines.length][];
		for(int i = 0; i < lines.length; i++){
			// A trailing comma adds no field, and rows may differ in length.
			String[] points = lines[i].split(",");
			double[] row = new double[points.length];
			for(int j = 0; j < row.length; j++){
				row[j] = Double.valueOf(points[j]);
			}
			data[i] = row;
		}

		return data;
	}

	/**
	 * Holds padding modes, kernel builders, and 2-D convolutions that work on flat row-major
	 * arrays whose width is passed in.
	 */
	private static class ConvolveFilter {
		/**
		 * These codes equal FastConvolve's, so a ConvolveFilter mode can be passed to
		 * FastConvolve.conv1d, as main does.
		 */
		public static final int REFLECT = 1;
		public static final int CONSTANT = 2;
		public static final int NEAREST = 3;
		public static final int MIRROR = 4;
		/**
		 * This is read by the 2-D pad and this class's pad1d. The separable paths pad through
		 * FastConvolve.CONSTANT_VAL instead.
		 */
		public static int CONSTANT_VAL = 0;

		public static double[][] prewitt(){
			// An array literal builds a fresh array on each call, so callers may change it.
			double[][] prewitt = {
					{1, 1, 1},
					{-1, 0, 1}
			};
			return  prewitt;
		}
		public static double[][] sobel(){
			double[][] sobel = {
					{1, 2, 1},
					{-1, 0, 1}
			};
			return  sobel;
		}
		public static double[] gaussianKernel(int n, double sigma) {
			// A sigma of 0 or less derives one from n; for n = 5 it gives (2 − 1)·0.3 + 0.8 = 1.1.
			double sigmaX = sigma > 0 ? sigma : ((n - 1) * 0.5 - 1) * 0.3 + 0.8;
			double scale2X = -0.5 / (sigmaX * sigmaX);
			double sum = 0;
			double[] kernel = new double[n];
			for (int i = 0; i < n; i++) {
				// Taps are centred on (n − 1)/2, so an even n has no tap at 0. For n = 10 and
				// sigma 3, x runs from −4.5 to 4.5, and after normalising the inner taps are about
				// 0.145 and the outer ones about 0.048.
				double x = i - (n - 1) * 0.5;
				double t = Math.exp(scale2X * x * x);
				kernel[i] = t;
				sum += t;
			}
			// Dividing by the sum makes the taps add up to 1, so smoothing keeps a flat region's
			// level.
			for (int i = 0; i < n; i++) {
				kernel[i] /= sum;
			}
			return kernel;
		}
		public static double[][] laplacianOfGaussian(int n, double sigma){
			double sigmaX = sigma > 0 ? sigma : ((n - 1) * 0.5 - 1) * 0.3 + 0.8;
			double sigma2 = sigmaX * sigmaX;
			double sigma4 = sigma2 * sigma2;
			double[][] kernel = new double[n][n];
			double sum1 = 0;
			double sum = 0;
			double[][] tmp = new double[n][n];
			for(int i = 0; i < n; i++){
				for(int j = 0; j < n; j++){
					double x = i - (n - 1) * 0.5;
					double y = j - (n - 1) * 0.5;
					// The Gaussian is normalised by sum1 before it is shaped into the Laplacian
					// form below.
					double t = Math.exp(-(x * x + y * y) / sigma2 / 2);
					tmp[i][j] = t;
					sum1 += t;
				}
			}
			for(int i = 0; i < n; i++){
				for(int j = 0; j < n; j++){
					double x = i - (n - 1) * 0.5;
					double y = j - (n - 1) * 0.5;
					double t = (x * x + y * y - 2 * sigma2) / sigma4 *tmp[i][j] / sum1;
					kernel[i][j] = t;
					sum += t;
				}
			}
			// Subtracting sum / n² from each of the n² entries makes the kernel sum to exactly 0,
			// so a flat input maps to 0.
			for(int i = 0; i < n; i++){
				for(int j = 0; j < n; j++){
					kernel[i][j] -= sum / n / n;
				}
			}
			return kernel;
		}

		public static int[] conv2(int[] imgs, int step, double[] kernel1, double[] kernel2, int mode) {
			// The input length should be a multiple of step; a leftover partial row is not carried
			// into the output.
			int height = imgs.length / step;
			double[][] tmp = new double[step][height];
			for (int y = 0; y < height; y++) {
				int[] row = Arrays.copyOfRange(imgs, y * step, (y + 1) * step);
				double[] filtered_row = FastConvolve.conv1d(row, kernel1, mode);
				for (int x = 0; x < step; x++) {
					// The row results are stored transposed, so each column is a contiguous array
					// for the second pass.
					tmp[x][y] = filtered_row[x];
				}
			}
			int[] target = new int[step * height];
			for (int x = 0; x < step; x++) {
				double[] col = tmp[x];
				double[] filtered_col = FastConvolve.conv1d(col, kernel2, mode);
				for (int y = 0; y < height; y++) {
					// The cast truncates each filtered value toward zero.
					target[x + y * step] = (int)filtered_col[y];
				}
			}
			return target;
		}
		public static int[] conv2(int[] input, int width, double[][] kernel, int mode){
			int height = input.length / width;
			// An odd kernel is padded by k/2 on both sides; an even one by k/2 − 1 before and k/2
			// after, so the output keeps the input size.
			int pad_size = kernel.length / 2;
			int[][] padded = null;
			if(kernel.length % 2 == 1) padded = pad(input, width, pad_size, pad_size, mode);
			else padded = pad(input, width, pad_size - 1, pad_size, mode);
			int[] target = new int[input.length];
			int idx = 0;
			for(int j = 0; j < height; j++){
				for(int i = 0; i < width; i++){
					double tmp = 0;
					for(int k = 0; k < kernel.length; k++){
						for(int n = 0; n < kernel[0].length; n++){
							// The index flips the kernel, making this true convolution, and
							// kernel.length sets the offset on both axes, so the kernel is taken
							// as square. For a 3×3 kernel, output (j, i) sums
							// K[k][n]·in[j+1−k][i+1−n], so K[0][0] weights the lower-right
							// neighbour.
							tmp += kernel[k][n] * padded[kernel.length + j - k - 1][kernel.length + i - n - 1];
						}
					}
					target[idx++] = (int)tmp;
				}
			}
			return target;
		}
		/**
		 * pad矩阵需要分别讨论上、下, 左、右
		 * */
		public static int[][] pad(int[] pixels, int width, int pad_size1, int pad_size2, int mode){
			// The padded array has pad_size1 + pad_size2 extra rows and columns, with the image at
			// offset (pad_size1, pad_size1). A mode outside the four codes leaves it all zeros,
			// with no pixels copied.
			int height = pixels.length / width;
			int[][] padded = new int[pad_size1 + pad_size2 + height][pad_size1 + pad_size2 + width];
			int p_idx = 0;
			if(mode == REFLECT){
				for(int j = 0; j < pad_size1; j++){
					for(int i = 0; i < pad_size1; i++) padded[j][i] = pixels[0];
					// REFLECT fills the top rows with image rows pad_size1−1 down to 0, repeating
					// the edge row; the top corners take the corner pixels.
					for(int i = 0; i < width; i++) padded[j][i + pad_size1] = pixels[i + (pad_size1 - 1 - j) * width];
					for(int i = 0; i < pad_size2; i++) padded[j][i + pad_size1 + width] = pixels[width -1];
				}
				for(int j = 0; j < height; j++){
					// The left pad takes row columns pad_size1−1 down to 0, mirrored with the edge
					// repeated. p_idx steps back to the row's last pixel for the right pad and
					// then forward to the next row's start.
					for(int i = 0; i < pad_size1; i++) padded[j + pad_size1][i] = pixels[p_idx + pad_size1 - i - 1];
					for(int i = 0; i < width; i++) padded[j + pad_size1][i + pad_size1] = pixels[p_idx++];
					p_idx--;
					for(int i = 0; i < pad_size2; i++) padded[j + pad_size1][i + pad_size1 + width] = pixels[p_idx - i];
					p_idx++;
				}
				for(int j = 0; j < pad_size2; j++){
					for(int i = 0; i < pad_size1; i++) padded[j + height][i] = pixels[pixels.length - width];
					for(int i = 0; i < width; i++) padded[j + height][i + pad_size1] = pixels[i + (height - 1 - j) * width];
					for(int i = 0; i < pad_size2; i++) padded[j + height][i + pad_size1 + width] = pixels[pixels.length - 1];
				}
			}else if(mode == CONSTANT) {
				// CONSTANT fills the top rows and both side strips with CONSTANT_VAL.
				for(int j = 0; j < pad_size1; j++){
					for(int i = 0; i < width + pad_size1 + pad_size2;i++){
						padded[j][i] = CONSTANT_VAL;
					}
				}
				for(int j = 0; j < height; j++){
					for(int i = 0; i < pad_size1; i++) padded[j + pad_size1][i] = CONSTANT_VAL;
					for(int i = 0; i < width; i++) padded[j + pad_size1][i + pad_size1] = pixels[p_idx++];
					p_idx--;
					for(int i = 0; i < pad_size2; i++) padded[j + pad_size1][i + pad_size1 + width] = CONSTANT_VAL;
					p_idx++;
				}
				for(int j = 0; j < pad_size2; j++){
					for(int i = 0; i < width + pad_size1 + pad_size2; i++){
						padded[j + height][i] = CONSTANT_VAL;
					}
				}
			}else if(mode == NEAREST){
				// NEAREST repeats the edge pixels: the top rows copy row 0, the side strips copy
				// each row's first and last pixel, and the rows after the image copy the last row.
				for(int j = 0; j < pad_size1; j++){
					for(int i = 0; i < pad_size1; i++) padded[j][i] = pixels[0];
					for(int i = 0; i < width; i++) padded[j][i + pad_size1] = pixels[i];
					for(int i = 0; i < pad_size2; i++) padded[j][i + pad_size1 + width] = pixels[width -1];
				}
				for(int j = 0; j < height; j++){
					for(int i = 0; i < pad_size1; i++) padded[j + pad_size1][i] = pixels[p_idx];
					for(int i = 0; i < width; i++) padded[j + pad_size1][i + pad_size1] = pixels[p_idx++];
					p_idx--;
					for(int i = 0; i < pad_size2; i++) padded[j + pad_size1][i + pad_size1 + width] = pixels[p_idx];
					p_idx++;
				}
				for(int j = 0; j < pad_size2; j++){
					for(int i = 0; i < pad_size1; i++) padded[j + height + pad_size1][i] = pixels[pixels.length - width];
					for(int i = 0; i < width; i++) padded[j + height + pad_size1][i + pad_size1] = pixels[pixels.length - width + i];
					for(int i = 0; i < pad_size2; i++) padded[j + height + pad_size1][i + pad_size1 + width] = pixels[pixels.length - 1];
				}
			}else if(mode == MIRROR){
				for(int j = 0; j < pad_size1; j++){
					for(int i = 0; i < pad_size1; i++) padded[j][i] = pixels[0];
					// MIRROR fills the top with rows pad_size1 down to 1 and the sides with
					// columns pad_size1..1 and last−1, last−2, …, mirroring without repeating the
					// edge.
					for(int i = 0; i < width; i++) padded[j][i + pad_size1] = pixels[i + (pad_size1 - j) * width];
					for(int i = 0; i < pad_size2; i++) padded[j][i + pad_size1 + width] = pixels[width -1];
				}
				for(int j = 0; j < height; j++){
					for(int i = 0; i < pad_size1; i++) padded[j + pad_size1][i] = pixels[p_idx + pad_size1 - i];
					for(int i = 0; i < width; i++) padded[j + pad_size1][i + pad_size1] = pixels[p_idx++];
					p_idx--;
					for(int i = 0; i < pad_size2; i++) padded[j + pad_size1][i + pad_size1 + width] = pixels[p_idx - i - 1];
					p_idx++;
				}
				for(int j = 0; j < pad_size2; j++){
					for(int i = 0; i < pad_size1; i++) padded[j + height][i] = pixels[pixels.length - width];
					for(int i = 0; i < width; i++) padded[j + height][i + pad_size1] = pixels[i + (height - 2 - j) * width];
					for(int i = 0; i < pad_size2; i++) padded[j + height][i + pad_size1 + width] = pixels[pixels.length - 1];
				}
			}
			return padded;
		}
		public static int[] highpassFilter(int[] input, int width, int kernel_size, double sigma, int mode){
			double[] kernel = gaussianKernel(kernel_size, sigma);
			int[] blured = conv2(input, width, kernel, kernel, mode);
			int[] result = new int[input.length];
			for(int i = 0; i < result.length; i++){
				// The difference is shifted by 127, so a flat area comes out near 127. Results are
				// not clamped and can fall outside 0–255; input 200 with blur 180 gives 147.
				result[i] = input[i] - blured[i] + 127;
			}
			return result;
		}
		public static int[] gaussianFilter(int[] input, int width, int kernel_size, double sigma, int mode){
			double[] kernel = gaussianKernel(kernel_size, sigma);
			// The same 1-D kernel is used along rows and columns, and the output is truncated to
			// int.
			return conv2(input, width, kernel, kernel, mode);
		}
		/**
		 * This is the double version of the 2-D convolution above, with the same padding, flipping
		 * and square-kernel rule, and no truncation.
		 */
		public static double[] conv2(double[] input, int width, double[][] kernel, int mode){
			int height = input.length / width;
			int pad_size = kernel.length / 2;
			double[][] padded = null;
			if(kernel.length % 2 == 1) padded = pad(input, width, pad_size, pad_size, mode);
			else padded = pad(input, width, pad_size - 1, pad_size, mode);
			double[] target = new double[input.length];
			int idx = 0;
			for(int j = 0; j < height; j++){
				for(int i = 0; i < width; i++){
					double tmp = 0;
					for(int k = 0; k < kernel.length; k++){
						for(int n = 0; n < kernel[0].length; n++){
							tmp += kernel[k][n] * padded[kernel.length + j - k - 1][kernel.length + i - n - 1];
						}
					}
					target[idx++] = tmp;
				}
			}
			return target;
		}
		/**
		 * Each row is convolved on its own with conv1d, so values never mix between rows.
		 */
		public static double[] conv_row(double[] input, int width, double[] kernel, int mode){
			int height = input.length / width;
			double[] result = new double[width * height];
			for(int j = 0; j < height; j++){
				double[] row = Arrays.copyOfRange(input, j * width, (j + 1) * width);
				double[] filtered_row = FastConvolve.conv1d(row, kernel, mode);
				for(int i = 0; i < width; i++){
					result[i + j * width] = filtered_row[i];
				}
			}
			return result;
		}
		/**
		 * Each column is copied out, convolved and written back at stride width.
		 */
		public static double[] conv_col(double[] input, int width, double[] kernel, int mode){
			int height = input.length / width;
			double[] result = new double[width * height];
			for(int i = 0; i < width; i++){
				double[] col = new double[height];
				for(int j = 0; j < height; j++) col[j] = input[i + j * width];
				double[] filtered_col = FastConvolve.conv1d(col, kernel, mode);
				for(int j = 0; j < height; j++) result[i + j * width] = filtered_col[j];
			}
			return result;
		}
		/**
		 * This computes an unflipped correlation at one pixel: K[0][0] weights the upper-left
		 * neighbour of a 3×3 window. Each call pads the whole image, so using it for every pixel
		 * pays a full pad per pixel.
		 */
		public static double correlateAtPoint(int[] input, int width, int idx, double[][] kernel, int mode){
			int pad_size = kernel.length / 2;
			int[][] padded = null;
			if(kernel.length % 2 == 1) padded = pad(input, width, pad_size, pad_size, mode);
			else padded = pad(input, width, pad_size - 1, pad_size, mode);
			double target = 0;
			int j = idx / width;
			int i = idx % width;
			for(int k = 0; k < kernel.length;k++){
				for(int n = 0; n < kernel[0].length; n++){
					target += kernel[k][n] * padded[j + k][i + n];
				}
			}
			return target;
		}
		/**
		 * This is the separable smoothing path used by main: rows with kernal1, then columns with
		 * kernal2. Both passes keep their lengths, so the output has the input's shape.
		 */
		public static double[] conv2(double[] input, int width, double[] kernal1, double[] kernal2, int mode){
			int height = input.length / width;
			double[][] tmp = new double[width][height];
			for(int y = 0; y < height; y++){
				double[] row = Arrays.copyOfRange(input, y * width, (y + 1) * width);
				double[] filtered_row = FastConvolve.conv1d(row, kernal1, mode);
				for(int x = 0; x < width; x++){
					tmp[x][y] = filtered_row[x];
				}
			}
			double[] target = new double[width * height];
			for(int x = 0; x < width; x++){
				double[] col = tmp[x];
				double[] filtered_col = FastConvolve.conv1d(col, kernal2, mode);
				for(int y = 0; y < height; y++){
					target[x + y * width] = filtered_col[y];
				}
			}
			return target;
		}

		/**
		 * This is the double copy of the int pad above, with identical layout and modes.
		 */
		public static double[][] pad(double[] pixels, int width, int pad_size1, int pad_size2, int mode){
			int height = pixels.length / width;
			double[][] padded = new double[pad_size1 + pad_size2 + height][pad_size1 + pad_size2 + width];
			int p_idx = 0;
			if(mode == REFLECT){
				for(int j = 0; j < pad_size1; j++){
					for(int i = 0; i < pad_size1; i++) padded[j][i] = pixels[0];
					for(int i = 0; i < width; i++) padded[j][i + pad_size1] = pixels[i + (pad_size1 - 1 - j) * width];
					for(int i = 0; i < pad_size2; i++) padded[j][i + pad_size1 + width] = pixels[width -1];
				}
				for(int j = 0; j < height; j++){
					for(int i = 0; i < pad_size1; i++) padded[j + pad_size1][i] = pixels[p_idx + pad_size1 - i - 1];
					for(int i = 0; i < width; i++) padded[j + pad_size1][i + pad_size1] = pixels[p_idx++];
					p_idx--;
					for(int i = 0; i < pad_size2; i++) padded[j + pad_size1][i + pad_size1 + width] = pixels[p_idx - i];
					p_idx++;
				}
				for(int j = 0; j < pad_size2; j++){
					for(int i = 0; i < pad_size1; i++) padded[j + height][i] = pixels[pixels.length - width];
					for(int i = 0; i < width; i++) padded[j + height][i + pad_size1] = pixels[i + (height - 1 - j) * width];
					for(int i = 0; i < pad_size2; i++) padded[j + height][i + pad_size1 + width] = pixels[pixels.length - 1];
				}
			}else if(mode == CONSTANT) {
				for(int j = 0; j < pad_size1; j++){
					for(int i = 0; i < width + pad_size1 + pad_size2;i++){
						padded[j][i] = CONSTANT_VAL;
					}
				}
				for(int j = 0; j < height; j++){
					for(int i = 0; i < pad_size1; i++) padded[j + pad_size1][i] = CONSTANT_VAL;
					for(int i = 0; i < width; i++) padded[j + pad_size1][i + pad_size1] = pixels[p_idx++];
					p_idx--;
					for(int i = 0; i < pad_size2; i++) padded[j + pad_size1][i + pad_size1 + width] = CONSTANT_VAL;
					p_idx++;
				}
				for(int j = 0; j < pad_size2; j++){
					for(int i = 0; i < width + pad_size1 + pad_size2; i++){
						padded[j + height][i] = CONSTANT_VAL;
					}
				}
			}else if(mode == NEAREST){
				for(int j = 0; j < pad_size1; j++){
					for(int i = 0; i < pad_size1; i++) padded[j][i] = pixels[0];
					for(int i = 0; i < width; i++) padded[j][i + pad_size1] = pixels[i];
					for(int i = 0; i < pad_size2; i++) padded[j][i + pad_size1 + width] = pixels[width -1];
				}
				for(int j = 0; j < height; j++){
					for(int i = 0; i < pad_size1; i++) padded[j + pad_size1][i] = pixels[p_idx];
					for(int i = 0; i < width; i++) padded[j + pad_size1][i + pad_size1] = pixels[p_idx++];
					p_idx--;
					for(int i = 0; i < pad_size2; i++) padded[j + pad_size1][i + pad_size1 + width] = pixels[p_idx];
					p_idx++;
				}
				for(int j = 0; j < pad_size2; j++){
					for(int i = 0; i < pad_size1; i++) padded[j + height + pad_size1][i] = pixels[pixels.length - width];
					for(int i = 0; i < width; i++) padded[j + height + pad_size1][i + pad_size1] = pixels[pixels.length - width + i];
					for(int i = 0; i < pad_size2; i++) padded[j + height + pad_size1][i + pad_size1 + width] = pixels[pixels.length - 1];
				}
			}else if(mode == MIRROR){
				for(int j = 0; j < pad_size1; j++){
					for(int i = 0; i < pad_size1; i++) padded[j][i] = pixels[0];
					for(int i = 0; i < width; i++) padded[j][i + pad_size1] = pixels[i + (pad_size1 - j) * width];
					for(int i = 0; i < pad_size2; i++) padded[j][i + pad_size1 + width] = pixels[width -1];
				}
				for(int j = 0; j < height; j++){
					for(int i = 0; i < pad_size1; i++) padded[j + pad_size1][i] = pixels[p_idx + pad_size1 - i];
					for(int i = 0; i < width; i++) padded[j + pad_size1][i + pad_size1] = pixels[p_idx++];
					p_idx--;
					for(int i = 0; i < pad_size2; i++) padded[j + pad_size1][i + pad_size1 + width] = pixels[p_idx - i - 1];
					p_idx++;
				}
				for(int j = 0; j < pad_size2; j++){
					for(int i = 0; i < pad_size1; i++) padded[j + height][i] = pixels[pixels.length - width];
					for(int i = 0; i < width; i++) padded[j + height][i + pad_size1] = pixels[i + (height - 2 - j) * width];
					for(int i = 0; i < pad_size2; i++) padded[j + height][i + pad_size1 + width] = pixels[pixels.length - 1];
				}
			}
			return padded;
		}

		/**
		 * For [a b c d] with pads of 2: REFLECT gives b a a b c d d c, CONSTANT gives 0 0 a b c d
		 * 0 0, NEAREST gives c b a b c d c b, and MIRROR gives a a a b c d d d. NEAREST needs
		 * pad_size1 < length and pad_size2 < length.
		 */
		public  static double[] pad1d(double[] pixels, int pad_size1, int pad_size2, int mode){
			double[] padded = new double[pixels.length + pad_size1 + pad_size2];
			int idx = 0;
			if(mode == REFLECT){
				for(int i = 0; i < pad_size1; i++){
					padded[idx++] = pixels[pad_size1 - i - 1];
				}
				for(int i = 0; i < pixels.length; i++) padded[idx++] = pixels[i];
				for(int i = 0; i < pad_size2; i++){
					padded[idx++] = pixels[pixels.length - 1 - i];
				}
			}else if(mode == CONSTANT){
				for(int i = 0; i < pad_size1; i++) padded[idx++] = CONSTANT_VAL;
				for(int i = 0; i < pixels.length; i++) padded[idx++] = pixels[i];
				for(int i = 0; i < pad_size2; i++) padded[idx++] = CONSTANT_VAL;
			}else if(mode == NEAREST){
				for(int i = 0; i < pad_size1; i++){
					padded[idx++] = pixels[pad_size1 - i];
				}
				for(int i = 0; i < pixels.length; i++) padded[idx++] = pixels[i];
				for(int i = 0; i < pad_size2; i++){
					padded[idx++] = pixels[pixels.length - 2 - i];
				}
			}else if(mode == MIRROR){
				for(int i = 0; i < pad_size1; i++){
					padded[idx++] = pixels[0];
				}
				for(int i = 0; i < pixels.length; i++) padded[idx++] = pixels[i];
				for(int i = 0; i < pad_size2; i++){
					padded[idx++] = pixels[pixels.length - 1];
				}
			}
			return padded;
		}

		/**
		 * The int copy of the 1-D pad above, with the same four layouts.
		 */
		public  static int[] pad1d(int[] pixels, int pad_size1, int pad_size2, int mode){
			int[] padded = new int[pixels.length + pad_size1 + pad_size2];
			int idx = 0;
			if(mode == REFLECT){
				for(int i = 0; i < pad_size1; i++){
					padded[idx++] = pixels[pad_size1 - i - 1];
				}
				for(int i = 0; i < pixels.length; i++) padded[idx++] = pixels[i];
				for(int i = 0; i < pad_size2; i++){
					padded[idx++] = pixels[pixels.length - 1 - i];
				}
			}else if(mode == CONSTANT){
				for(int i = 0; i < pad_size1; i++) padded[idx++] = CONSTANT_VAL;
				for(int i = 0; i < pixels.length; i++) padded[idx++] = pixels[i];
				for(int i = 0; i < pad_size2; i++) padded[idx++] = CONSTANT_VAL;
			}else if(mode == NEAREST){
				for(int i = 0; i < pad_size1; i++){
					padded[idx++] = pixels[pad_size1 - i];
				}
				for(int i = 0; i < pixels.length; i++) padded[idx++] = pixels[i];
				for(int i = 0; i < pad_size2; i++){
					padded[idx++] = pixels[pixels.length - 2 - i];
				}
			}else if(mode == MIRROR){
				for(int i = 0; i < pad_size1; i++){
					padded[idx++] = pixels[0];
				}
				for(int i = 0; i < pixels.length; i++) padded[idx++] = pixels[i];
				for(int i = 0; i < pad_size2; i++){
					padded[idx++] = pixels[pixels.length - 1];
				}
			}
			return padded;
		}

		public static double[] gaussianFilter(int[][] input, int kernel_size, double sigma, int mode){
			double[] kernel = gaussianKernel(kernel_size, sigma);
			// The input is flattened row-major with row 0's width, so all rows must have that
			// length.
			double[] input2 = new double[input.length * input[0].length];
			int idx = 0;
			for(int i = 0; i < input.length; i++){
				for(int j = 0; j < input[0].length; j++){
					input2[idx++] = input[i][j];
				}
			}
			return conv2(input2, input[0].length, kernel, kernel, mode);
		}
		/**
		 * This is the entry point main uses; it returns a flat row-major array with width
		 * input[0].length.
		 */
		public static double[] gaussianFilter(double[][] input, int kernel_size, double sigma, int mode){
			double[] kernel = gaussianKernel(kernel_size, sigma);
			double[] input2 = new double[input.length * input[0].length];
			int idx = 0;
			for(int i = 0; i < input.length; i++){
				for(int j = 0; j < input[0].length; j++){
					input2[idx++] = input[i][j];
				}
			}
			return conv2(input2, input[0].length, kernel, kernel, mode);
		}
	}

	/**
	 * Computes 1-D convolution through the FFT, with boundary padding chosen by the same mode
	 * codes as ConvolveFilter.
	 */
	public static class FastConvolve {
		public static final int REFLECT = 1;
		public static final int CONSTANT = 2;
		public static final int NEAREST = 3;
		public static final int MIRROR = 4;
		public static float CONSTANT_VAL = 0;

		/**
		 * Demo: prints the convolution of five ones with an 8-tap ramp under zero padding.
		 */
		public static void main(String[] args){
			double[] a = conv1d(new double[]{1, 1, 1, 1, 1},
					new double[]{1, 2, 3, 4, 5, 6, 7, 8}, CONSTANT);
			System.out.println(Arrays.toString(a));
		}
		public static double[] conv1d(double[] x, double[] h, int mode){
			// The two pads add h.length − 1 samples in all, so the trimmed result has x's length;
			// a 10-tap kernel pads 4 on the left and 5 on the right.
			int x_pad_size_left = h.length / 2 + h.length % 2 - 1;
			int x_pad_size_right = h.length / 2;
			double[] x_padded = pad1d(x, x_pad_size_left, x_pad_size_right, mode);
			// m is twice the highest set bit, so it is a power of two strictly greater than the
			// padded length, even when that length is already a power of two.
			int m = Integer.highestOneBit(x_padded.length) * 2;
			// CONSTANT fills this extension with CONSTANT_VAL. The product of
			// spectra equals linear convolution only while that value is 0.
			x_padded = pad1d(x_padded, 0, m - x_padded.length, CONSTANT);
			double[] h_padded = pad1d(h, 0, m - h.length, CONSTANT);
			double[] x_i_part = new double[m];
			double[] h_i_part = new double[m];
			FFT fft = new FFT(m);
			fft.fft(x_padded, x_i_part);
			fft.fft(h_padded, h_i_part);
			// This multiplies the two spectra as complex numbers: (a + ib)(c + id) = (ac − bd) +
			// i(ad + bc).
			for(int i = 0; i < m; i++){
				double temp = x_padded[i] * h_padded[i] - x_i_part[i] * h_i_part[i];
				x_i_part[i] = x_i_part[i] * h_padded[i] + x_padded[i] * h_i_part[i];
				x_padded[i] = temp;
			}
			// Running the forward transform again instead of an inverse gives m times the circular
			// convolution in reversed order. That is why the index runs backward and is divided by
			// m.
			fft.fft(x_padded, x_i_part);
			double[] result = new double[x.length];
			for(int i = 0; i < x.length; i++){
				// result[i] reads circular output h.length − 1 + i, the samples where the kernel
				// lies fully on the padded input. Since m exceeds the padded length, these carry
				// no wrap-around. For 5 samples and 8 taps, m = 16 and result[0] reads index 9.
				result[i] = x_padded[m - i + 1 - h.length] / m;
			}
			return result;
		}
		/**
		 * This is the int-input copy of the method above; only the first conversion differs.
		 */
		public static double[] conv1d(int[] x, double[] h, int mode){
			int x_pad_size_left = h.length / 2 + h.length % 2 - 1;
			int x_pad_size_right = h.length / 2;
			double[] x_padded = pad1d(ShapeUtils.toDouble(x), x_pad_size_left, x_pad_size_right, mode);
			int m = Integer.highestOneBit(x_padded.length) * 2;
			x_padded = pad1d(x_padded, 0, m - x_padded.length, CONSTANT);
			double[] h_padded = pad1d(h, 0, m - h.length, CONSTANT);
			double[] x_i_part = new double[m];
			double[] h_i_part = new double[m];
			FFT fft = new FFT(m);
			fft.fft(x_padded, x_i_part);
			fft.fft(h_padded, h_i_part);
			for(int i = 0; i < m; i++){
				double temp = x_padded[i] * h_padded[i] - x_i_part[i] * h_i_part[i];
				x_i_part[i] = x_i_part[i] * h_padded[i] + x_padded[i] * h_i_part[i];
				x_padded[i] = temp;
			}
			fft.fft(x_padded, x_i_part);
			double[] result = new double[x.length];
			for(int i = 0; i < x.length; i++){
				result[i] = x_padded[m - i + 1 - h.length] / m;
			}
			return result;
		}
		/**
		 * Same layouts as ConvolveFilter.pad1d, but the input is block-copied with
		 * System.arraycopy, and CONSTANT uses this class's float CONSTANT_VAL.
		 */
		public static double[] pad1d(double[] pixels, int pad_size1, int pad_size2, int mode){
			double[] padded = new double[pixels.length + pad_size1 + pad_size2];
			int idx = 0;
			if(mode == REFLECT){
				for(int i = 0; i < pad_size1; i++){
					padded[idx++] = pixels[pad_size1 - i - 1];
				}
				System.arraycopy(pixels, 0, padded, pad_size1, pixels.length);
				idx += pixels.length;
				for(int i = 0; i < pad_size2; i++){
					padded[idx++] = pixels[pixels.length - 1 - i];
				}
			}else if(mode == CONSTANT){
				for(int i = 0; i < pad_size1; i++) padded[idx++] = CONSTANT_VAL;
				System.arraycopy(pixels, 0, padded, pad_size1, pixels.length);
				idx += pixels.length;
				for(int i = 0; i < pad_size2; i++) padded[idx++] = CONSTANT_VAL;
			}else if(mode == NEAREST){
				for(int i = 0; i < pad_size1; i++){
					padded[idx++] = pixels[pad_size1 - i];
				}
				System.arraycopy(pixels, 0, padded, pad_size1, pixels.length);
				idx += pixels.length;
				for(int i = 0; i < pad_size2; i++){
					padded[idx++] = pixels[pixels.length - 2 - i];
				}
			}else if(mode == MIRROR){
				for(int i = 0; i < pad_size1; i++){
					padded[idx++] = pixels[0];
				}
				System.arraycopy(pixels, 0, padded, pad_size1, pixels.length);
				idx += pixels.length;
				for(int i = 0; i < pad_size2; i++){
					padded[idx++] = pixels[pixels.length - 1];
				}
			}
			return padded;
		}
	}

	/**
	 * In-place radix-2 complex FFT whose twiddle tables are fixed by the constructor's n.
	 */
	private static class FFT {
		private double[] cosTable;
		private double[] sinTable;
		public FFT(int n){
			// The tables hold cos and sin of 2πi/n for i < n/2, so fft must be given arrays of
			// that same n.
			cosTable = new double[n/2];
			sinTable = new double[n/2];
			for(int i = 0; i < n/2; i++){
				cosTable[i] = Math.cos(2*Math.PI*i/n);
				sinTable[i] = Math.sin(2*Math.PI*i/n);
			}
		}

		public void fft(double[] real, double[] imag) {
			int n = real.length;
			if (n != imag.length)
				throw new IllegalArgumentException("Mismatched lengths");
			// levels is log2 n; the check rejects any length not a power of two.
			int levels = 31 - Integer.numberOfLeadingZeros(n);
			if (1 << levels != n)
				throw new IllegalArgumentException("Length is not a power of 2");

			// Bit-reversed addressing permutation
			for (int i = 0; i < n; i++) {
				// j is i with its low levels bits reversed; for n = 8, i = 3 (011) pairs with 6
				// (110). Swapping only when j > i exchanges each pair once.
				int j = Integer.reverse(i) >>> (32 - levels);
				if (j > i) {
					double temp = real[i];
					real[i] = real[j];
					real[j] = temp;
					temp = imag[i];
					imag[i] = imag[j];
					imag[j] = temp;
				}
			}

			// Cooley-Tukey decimation-in-time radix-2 FFT
			for (int size = 2; size <= n; size *= 2) {
				int halfsize = size / 2;
				// Sub-transforms of length size step through the table every n/size entries, so
				// each butterfly uses the angle 2πk/n.
				int tablestep = n / size;
				for (int i = 0; i < n; i += size) {
					for (int j = i, k = 0; j < i + halfsize; j++, k += tablestep) {
						int l = j + halfsize;
						// Multiplying by cos − i·sin applies e^(−iθ), the sign of the forward
						// transform.
						double tpre =  real[l] * cosTable[k] + imag[l] * sinTable[k];
						double tpim = -real[l] * sinTable[k] + imag[l] * cosTable[k];
						real[l] = real[j] - tpre;
						imag[l] = imag[j] - tpim;
						real[j] += tpre;
						imag[j] += tpim;
					}
				}
				if (size == n)  // Prevent overflow in 'size *= 2'
					break;
			}
		}
	}
}
