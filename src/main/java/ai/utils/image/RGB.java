package ai.utils.image;

/**
 * One pixel's red, green and blue levels (0-255 each), as ImageArrayUtils.reduceImage gives them.
 */
public class RGB {

	private final int r;
	private final int g;
	private final int b;

	public RGB(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public int getR() {
		return r;
	}

	public int getG() {
		return g;
	}

	public int getB() {
		return b;
	}
}
