/*
 * Tests one area with AreaFilter.isNoise, passing 8 and the AMS value and AMN ratio from
 * SplitParametersGraph. On rejection it adds the area to the AREA_LIST set, sets element 0 of
 * RESULT to true and returns the area. An accepted area gives an empty list.
 */
package ai.filter.mr.mapper;

import ai.bp.utils.SplitParametersGraph;
import ai.filter.grid.AreaFilter;
import ai.graph.Area;
import ai.mr.mapper.BaseMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 噪声：参数 AREA、AREA_FILTER；isNoise(area, 8, AMS, AMN)（分割参数的当前值）时拒绝。
 * 被拒绝的区域加入 AREA_LIST（Set），并把 RESULT（List&lt;Boolean&gt;）第 0 项置为 true；返回被拒绝的区域（或空表）。
 */
public class NoiseMapper<T> extends BaseMapper {

	@Override
	@SuppressWarnings("unchecked")
	public List<?> myMapping() {
		Map<String, Object> params = getParameters();
		Area<T> area = (Area<T>) params.get("AREA");
		AreaFilter<T> filter = (AreaFilter<T>) params.get("AREA_FILTER");
		List<Area<T>> result = new ArrayList<Area<T>>();
		// The two split parameters are fetched from SplitParametersGraph at each call, not passed
		// through the parameter map.
		if (filter.isNoise(area, 8, SplitParametersGraph.value("AMS"), SplitParametersGraph.ratio("AMN"))) {
			((Set<Area<T>>) params.get("AREA_LIST")).add(area);
			((List<Boolean>) params.get("RESULT")).set(0, true);
			result.add(area);
		}
		return result;
	}
}
