package ai.utils;

/**
 * Pair
 * <p>
 * Two values kept together: A is read with getPA(), B with getPB().
 * </p>
 */
public class Pair<A, B> {

	private final A pa;
	private final B pb;

	public Pair(A pa, B pb) {
		this.pa = pa;
		this.pb = pb;
	}

	public A getPA() {
		return pa;
	}

	public B getPB() {
		return pb;
	}
}
