package ai.filter.fuzzy;

/**
 * Soft light blend of two grey images: the top layer darkens the base where it is below middle grey
 * and lightens it where it is above.
 */
public class SoftLightFilter {

	/**
	 * With a = base / 255 and b = top / 255: 2ab + a²(1 - 2b) for b &lt; ½, else 2a(1 - b) + √a(2b - 1);
	 * scaled back to 0-255 and rounded. Both [row][column] matrices have the same size.
	 */
	public int[][] filterBlend(int[][] top, int[][] base) {
		int[][] result = new int[base.length][base[0].length];
		for (int i = 0; i < base.length; i++) {
			for (int j = 0; j < base[0].length; j++) {
				double a = base[i][j] / 255.0, b = top[i][j] / 255.0;
				double v = b < 0.5 ? 2 * a * b + a * a * (1 - 2 * b) : 2 * a * (1 - b) + Math.sqrt(a) * (2 * b - 1);
				result[i][j] = (int) Math.round(255 * v);
			}
		}
		return result;
	}
}
