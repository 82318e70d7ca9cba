/*
 * Checks one area against the centroid rule of AreaFilter, with its distance scaled by
 * MAX_DISTANCE, and reports it when the rule fails. A rejected area goes into the RESULT set taken
 * from the parameters and into the returned list. An accepted area leaves the parameters untouched
 * and gives an empty list.
 */
package ai.filter.mr.mapper;

import ai.filter.grid.AreaFilter;
import ai.graph.Area;
import ai.mr.mapper.BaseMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 离中心的距离：参数 AREA、AREA_FILTER、DISTANCE（到所有区域中心的距离）、MAX_DISTANCE、LEVEL；
 * isWithinCentriod(DISTANCE / MAX_DISTANCE, AREA, LEVEL) 不成立时把区域加入 RESULT（Set）。返回被拒绝的区域（或空表）。
 */
public class CentriodMapper<T> extends BaseMapper {

	@Override
	@SuppressWarnings("unchecked")
	public List<?> myMapping() {
		Map<String, Object> params = getParameters();
		Area<T> area = (Area<T>) params.get("AREA");
		AreaFilter<T> filter = (AreaFilter<T>) params.get("AREA_FILTER");
		double distance = ((Number) params.get("DISTANCE")).doubleValue();
		double max = ((Number) params.get("MAX_DISTANCE")).doubleValue();
		// LEVEL must be an Integer; a missing key fails here with a NullPointerException on
		// unboxing.
		int level = (Integer) params.get("LEVEL");
		List<Area<T>> result = new ArrayList<Area<T>>();
		// A MAX_DISTANCE of 0 would give NaN or infinity, so the ratio is taken as 0 then; for
		// example, distance 3 and max 12 pass 0.25.
		if (!filter.isWithinCentriod(max == 0 ? 0 : distance / max, area, level)) {
			((Set<Area<T>>) params.get("RESULT")).add(area);
			result.add(area);
		}
		return result;
	}
}
