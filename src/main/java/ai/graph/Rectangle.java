/*
 * An immutable box given by its lowest and highest column (x) and row (y). The constructor takes
 * minX, maxX, minY, maxY in that order.
 */
package ai.graph;

/**
 * 外接矩形：x 为列，y 为行
 */
public class Rectangle {
	private final int minX, maxX, minY, maxY;

	public Rectangle(int minX, int maxX, int minY, int maxY) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}

	public int getMinX() {
		return minX;
	}

	public int getMaxX() {
		return maxX;
	}

	public int getMinY() {
		return minY;
	}

	public int getMaxY() {
		return maxY;
	}
}
