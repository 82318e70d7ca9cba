package ai.seq.mr.splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cuts a filtered pulse curve into blocks of whole pulses, and idlizes its values into slots.
 */
public class CurveSpliter {

	/**
	 * The slot of a value: its nearest whole number. Idlizing twice gives the same slot, so curves
	 * idlized in place may be idlized again.
	 */
	public static double idlize(double value) {
		return Math.rint(value);
	}

	/**
	 * Blocks of n pulses each, one after another, as copies. A pulse starts at a foot: the lowest
	 * point within minSteps/2 samples either side (both sides inside the curve), the feet at least
	 * minSteps apart (the lower one kept). A curve with fewer than n + 1 feet gives no block.
	 */
	public double[][] mySplitting(double[] data, int minSteps, int n) {
		List<Integer> feet = findFeet(data, minSteps);
		List<double[]> blocks = new ArrayList<double[]>();
		for (int j = 0; n > 0 && j + n < feet.size(); j += n) {
			blocks.add(Arrays.copyOfRange(data, feet.get(j), feet.get(j + n)));
		}
		return blocks.toArray(new double[blocks.size()][]);
	}

	private static List<Integer> findFeet(double[] data, int minSteps) {
		int half = Math.max(1, minSteps / 2);
		List<Integer> feet = new ArrayList<Integer>();
		// a foot needs its whole neighbourhood, so a pulse cut by either end of the curve is left out
		for (int i = half; i + half < data.length; i++) {
			boolean lowest = true;
			for (int k = i - half; k <= i + half && lowest; k++) {
				// on a flat bottom the first sample is the foot
				lowest = data[k] > data[i] || (data[k] == data[i] && k >= i);
			}
			if (!lowest) {
				continue;
			}
			int last = feet.isEmpty() ? -1 : feet.get(feet.size() - 1);
			if (last >= 0 && i - last < minSteps) {
				if (data[i] < data[last]) {
					feet.set(feet.size() - 1, i);
				}
			} else {
				feet.add(i);
			}
		}
		return feet;
	}
}
