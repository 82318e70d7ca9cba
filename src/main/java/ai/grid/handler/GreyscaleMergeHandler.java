package ai.grid.handler;

/**
 * 灰度差不超过阈值DEFAULT_THRESHOLD时合并
 */
public class GreyscaleMergeHandler implements IMergeHandler<Integer> {

	public static final int DEFAULT_THRESHOLD = 8;

	@Override
	public boolean isMergeable(Integer a, Integer b) {
		return a != null && b != null && Math.abs(a - b) <= DEFAULT_THRESHOLD;
	}
}
