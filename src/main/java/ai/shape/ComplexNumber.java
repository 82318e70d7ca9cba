package ai.shape;

/**
 * A complex number re + i·im.
 */
public class ComplexNumber {

	private final double re;

	private final double im;

	public ComplexNumber(double re, double im) {
		this.re = re;
		this.im = im;
	}

	/** The modulus |c|. */
	public static double Abs(ComplexNumber c) {
		return Math.hypot(c.re, c.im);
	}
}
