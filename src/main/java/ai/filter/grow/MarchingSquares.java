package ai.filter.grow;

import ai.graph.Area;
import ai.graph.Node;
import ai.graph.Tuple;
import ai.utils.image.ImageArrayUtils;

import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Iso-contours of grey levels by marching squares. Each square of four neighbouring pixels whose
 * corners lie on both sides of the threshold (some &gt;= it, some below) is crossed by the contour;
 * the square is named by its top-left pixel.
 */
public class MarchingSquares {

	/**
	 * Edges crossed per corner pattern (top-left 8, top-right 4, bottom-right 2, bottom-left 1 when
	 * &gt;= threshold), two edges a segment; edges 0 top, 1 right, 2 bottom, 3 left.
	 */
	private static final String[] SEGMENTS = { "", "32", "21", "31", "01", "3021", "02", "30", "30", "02", "3201",
			"01", "31", "21", "32", "" };

	private int contourNumber;

	/**
	 * The contours inside an area: its grey levels (the nodes' values), each replaced by the
	 * noiseKernel-weighted mean of its square neighbourhood within the area, are contoured at each
	 * threshold over the squares whose four corners lie in the area. A contour is a group of
	 * 8-connected crossed squares; groups of no more than minGroupNum squares are dropped.
	 * @param noiseKernel a square kernel, row-major
	 * @return the crossed squares as (x, y, threshold) in image coordinates; null when there is none
	 */
	public Set<Tuple<Integer>> getContours(Area<Integer> area, int[] thresholds, double[] noiseKernel, int minGroupNum) {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
		for (Node<Integer> node : area.getChilds()) {
			minX = Math.min(minX, node.getAbsolute_x());
			minY = Math.min(minY, node.getAbsolute_y());
			maxX = Math.max(maxX, node.getAbsolute_x());
			maxY = Math.max(maxY, node.getAbsolute_y());
		}
		contourNumber = 0;
		if (maxX < 0) {
			return null;
		}
		double[][] levels = new double[maxY - minY + 1][maxX - minX + 1];
		for (double[] row : levels) {
			Arrays.fill(row, Double.NaN);
		}
		for (Node<Integer> node : area.getChilds()) {
			levels[node.getAbsolute_y() - minY][node.getAbsolute_x() - minX] = node.getData().getValue();
		}
		double[][] smooth = smooth(levels, noiseKernel);
		Set<Tuple<Integer>> result = new LinkedHashSet<Tuple<Integer>>();
		for (int threshold : thresholds) {
			for (Set<Point> group : groups(squares(smooth, threshold))) {
				if (group.size() > minGroupNum) {
					contourNumber++;
					for (Point p : group) {
						result.add(new Tuple<Integer>(p.x + minX, p.y + minY, threshold));
					}
				}
			}
		}
		return result.isEmpty() ? null : result;
	}

	/** The number of contours found by the last getContours. */
	public int getContourNumber() {
		return contourNumber;
	}

	/**
	 * The direction of the main axis of the points (from their second moments, x to the right and y
	 * down), in radians 0..π: 0 for a horizontal spread, π/2 for a vertical one.
	 */
	public double mainDirection(Set<Tuple<Integer>> points) {
		double mx = 0, my = 0;
		for (Tuple<Integer> t : points) {
			mx += t.getX();
			my += t.getY();
		}
		mx /= points.size();
		my /= points.size();
		double mu20 = 0, mu02 = 0, mu11 = 0;
		for (Tuple<Integer> t : points) {
			mu20 += (t.getX() - mx) * (t.getX() - mx);
			mu02 += (t.getY() - my) * (t.getY() - my);
			mu11 += (t.getX() - mx) * (t.getY() - my);
		}
		double theta = 0.5 * Math.atan2(2 * mu11, mu20 - mu02);
		return theta < 0 ? theta + Math.PI : theta;
	}

	/** The contour of a row-major grey image at the threshold, as line segments between the squares' edges (linearly interpolated). */
	public GeneralPath getContourPath(int[] gray, int width, int height, int threshold) {
		return getContourPath(ImageArrayUtils.arrayTo2D(gray, width, height), threshold);
	}

	/** The contour of a [row][column] grey image at the threshold. */
	public GeneralPath getContourPath(int[][] gray, int threshold) {
		double[][] v = toDouble(gray);
		GeneralPath path = new GeneralPath();
		for (Point p : squares(v, threshold)) {
			String edges = SEGMENTS[pattern(v, p.y, p.x, threshold)];
			for (int k = 0; k < edges.length(); k += 2) {
				double[] a = crossing(v, p.y, p.x, edges.charAt(k) - '0', threshold);
				double[] b = crossing(v, p.y, p.x, edges.charAt(k + 1) - '0', threshold);
				path.moveTo(a[0], a[1]);
				path.lineTo(b[0], b[1]);
			}
		}
		return path;
	}

	/** The squares of a row-major grey image crossed by the contour at the threshold. */
	public Set<Point> getContourPointSet(int[] gray, int width, int height, int threshold) {
		return squares(toDouble(ImageArrayUtils.arrayTo2D(gray, width, height)), threshold);
	}

	// squares with four defined (not NaN) corners on both sides of the threshold
	private static Set<Point> squares(double[][] v, int threshold) {
		Set<Point> result = new LinkedHashSet<Point>();
		for (int i = 0; i + 1 < v.length; i++) {
			for (int j = 0; j + 1 < v[i].length; j++) {
				if (!Double.isNaN(v[i][j] + v[i][j + 1] + v[i + 1][j] + v[i + 1][j + 1])
						&& SEGMENTS[pattern(v, i, j, threshold)].length() > 0) {
					result.add(new Point(j, i));
				}
			}
		}
		return result;
	}

	private static int pattern(double[][] v, int i, int j, int t) {
		return (v[i][j] >= t ? 8 : 0) | (v[i][j + 1] >= t ? 4 : 0) | (v[i + 1][j + 1] >= t ? 2 : 0) | (v[i + 1][j] >= t ? 1 : 0);
	}

	// (x, y) where the contour crosses edge e of square (i, j)
	private static double[] crossing(double[][] v, int i, int j, int e, int t) {
		switch (e) {
		case 0: return new double[] { j + at(v[i][j], v[i][j + 1], t), i };
		case 1: return new double[] { j + 1, i + at(v[i][j + 1], v[i + 1][j + 1], t) };
		case 2: return new double[] { j + at(v[i + 1][j], v[i + 1][j + 1], t), i + 1 };
		default: return new double[] { j, i + at(v[i][j], v[i + 1][j], t) };
		}
	}

	private static double at(double a, double b, int t) {
		return (t - a) / (b - a);
	}

	// 8-connected groups of squares
	private static List<Set<Point>> groups(Set<Point> squares) {
		List<Set<Point>> result = new ArrayList<Set<Point>>();
		Set<Point> seen = new HashSet<Point>();
		for (Point start : squares) {
			if (!seen.add(start)) {
				continue;
			}
			Set<Point> group = new HashSet<Point>();
			Deque<Point> queue = new ArrayDeque<Point>();
			queue.add(start);
			while (!queue.isEmpty()) {
				Point p = queue.poll();
				group.add(p);
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						Point q = new Point(p.x + dx, p.y + dy);
						if (squares.contains(q) && seen.add(q)) {
							queue.add(q);
						}
					}
				}
			}
			result.add(group);
		}
		return result;
	}

	// kernel-weighted mean over the defined pixels of each pixel's neighbourhood
	private static double[][] smooth(double[][] v, double[] kernel) {
		int side = (int) Math.round(Math.sqrt(kernel.length)), r = side / 2;
		double[][] result = new double[v.length][v[0].length];
		for (int i = 0; i < v.length; i++) {
			for (int j = 0; j < v[0].length; j++) {
				double sum = 0, weight = 0;
				for (int k = 0; k < kernel.length && !Double.isNaN(v[i][j]); k++) {
					int y = i + k / side - r, x = j + k % side - r;
					if (y >= 0 && y < v.length && x >= 0 && x < v[0].length && !Double.isNaN(v[y][x])) {
						sum += kernel[k] * v[y][x];
						weight += kernel[k];
					}
				}
				result[i][j] = weight == 0 ? Double.NaN : sum / weight;
			}
		}
		return result;
	}

	private static double[][] toDouble(int[][] gray) {
		double[][] v = new double[gray.length][gray[0].length];
		for (int i = 0; i < gray.length; i++) {
			for (int j = 0; j < gray[0].length; j++) {
				v[i][j] = gray[i][j];
			}
		}
		return v;
	}
}
