package ai.edge.impl;

/**
 * Direction of an edge, stored as its code.
 */
public enum EdgeDirection {
	NO_DIRECTION(0, "--"), PARENT_TO_CHILD(1, "->"), CHILD_TO_PARENT(2, "<-");

	private final int code;
	private final String arrow;

	EdgeDirection(int code, String arrow) {
		this.code = code;
		this.arrow = arrow;
	}

	public int getCode() {
		return code;
	}

	/**
	 * An arrow ("->", "<-", "--") or a code ("0", "1", "2"); null for anything else.
	 */
	public static EdgeDirection parseString(String text) {
		for (EdgeDirection d : values()) {
			if (d.arrow.equals(text.trim()) || String.valueOf(d.code).equals(text.trim())) {
				return d;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return arrow;
	}
}
