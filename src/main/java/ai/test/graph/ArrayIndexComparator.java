package ai.test.graph;

import java.util.Comparator;

/**
 * Orders the indexes of an array by the values at them.
 */
public class ArrayIndexComparator implements Comparator<Integer> {

	private final int[] array;

	public ArrayIndexComparator(int[] array) {
		this.array = array;
	}

	/** 0, 1, ..., length - 1 */
	public Integer[] createIndexArray() {
		Integer[] indexes = new Integer[array.length];
		for (int i = 0; i < array.length; i++) {
			indexes[i] = i;
		}
		return indexes;
	}

	@Override
	public int compare(Integer a, Integer b) {
		return Integer.compare(array[a], array[b]);
	}
}
