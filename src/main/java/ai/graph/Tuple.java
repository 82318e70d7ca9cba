/*
 * An immutable point with column x, row y and a value, equal to another tuple only when all three
 * match.
 */
package ai.graph;

import java.util.Objects;

/**
 * 坐标点：x 为列，y 为行，value 为该点的取值（或类型）；按值相等，可放入 Set 去重
 */
public class Tuple<T> {

	private final int x;

	private final int y;

	private final T value;

	public Tuple(int x, int y, T value) {
		this.x = x;
		this.y = y;
		this.value = value;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public T getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Tuple)) {
			return false;
		}
		Tuple<?> t = (Tuple<?>) o;
		// Objects.equals allows a null value. The type parameter is not checked, so tuples with
		// equal fields but different T still match.
		return x == t.x && y == t.y && Objects.equals(value, t.value);
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals, so equal tuples hash alike and a set keeps
		// one of them.
		return Objects.hash(x, y, value);
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + "," + value + ")";
	}
}
