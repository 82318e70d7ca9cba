/*
 * Scores one area with AreaFilter.isOval and records the score in the M_TREE map. It rejects the
 * area when the score lies outside AiGlobal's OVAL_RATIO_MIN[LEVEL] to OVAL_RATIO_MAX[LEVEL]. A
 * rejected area is added to AREA_LIST, sets element 0 of RESULT to true and is returned alone;
 * otherwise the list is empty.
 */
package ai.filter.mr.mapper;

import ai.filter.grid.AreaFilter;
import ai.graph.Area;
import ai.mr.mapper.BaseMapper;
import ai.utils.AiGlobal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * 形状：参数 AREA、AREA_FILTER、LEVEL、M_TREE（分 -> 区域）；isOval 的分记入 M_TREE，在 [OVAL_RATIO_MIN, OVAL_RATIO_MAX][LEVEL] 之外时拒绝。
 * 被拒绝的区域加入 AREA_LIST（Set），并把 RESULT（List&lt;Boolean&gt;）第 0 项置为 true；返回被拒绝的区域（或空表）。
 */
public class ShapeMapper<T> extends BaseMapper {

	@Override
	@SuppressWarnings("unchecked")
	public List<?> myMapping() {
		Map<String, Object> params = getParameters();
		Area<T> area = (Area<T>) params.get("AREA");
		AreaFilter<T> filter = (AreaFilter<T>) params.get("AREA_FILTER");
		int level = (Integer) params.get("LEVEL");
		double oval = filter.isOval(area);
		((ConcurrentMap<Double, Area<T>>) params.get("M_TREE")).put(oval, area);
		List<Area<T>> result = new ArrayList<Area<T>>();
		// Both tests are strict, so a score equal to either bound is kept. LEVEL must be a valid
		// index into both arrays.
		if (oval < AiGlobal.OVAL_RATIO_MIN[level] || oval > AiGlobal.OVAL_RATIO_MAX[level]) {
			((Set<Area<T>>) params.get("AREA_LIST")).add(area);
			((List<Boolean>) params.get("RESULT")).set(0, true);
			result.add(area);
		}
		return result;
	}
}
