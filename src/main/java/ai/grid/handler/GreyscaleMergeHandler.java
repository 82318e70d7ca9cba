/*
 * Merges two grey levels when both are present and differ by at most a threshold, which is read
 * once per handler from the split parameter NGD.
 */
package ai.grid.handler;

import ai.bp.utils.SplitParametersGraph;

/**
 * 灰度差不超过阈值时合并：阈值为分割参数 NGD 的当前值（取自建立处理器之时，默认 DEFAULT_THRESHOLD）
 */
public class GreyscaleMergeHandler implements IMergeHandler<Integer> {

	public static final int DEFAULT_THRESHOLD = 8;

	private final int threshold = SplitParametersGraph.value("NGD");

	@Override
	public boolean isMergeable(Integer a, Integer b) {
		return a != null && b != null && Math.abs(a - b) <= threshold;
	}
}
