/*
 * Tests one area for narrowness, with thresholds read from split parameters on each run. When the
 * area is narrow, it is recorded in shared collections that the caller supplies.
 */
package ai.grid.mr.mapper;

import ai.bp.utils.SplitParametersGraph;
import ai.filter.grid.AreaSorter;
import ai.graph.Area;
import ai.mr.mapper.BaseMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 窄区域：参数 AREA、AREA_FILTER（AreaSorter）、NARROW_LIST（Set，要从原集合去掉的）、
 * SPARSE_LIST（List，要并入邻居的）、RESULT（List&lt;Boolean&gt;）。
 * isNarrow(area, AMS, AMN)（分割参数的当前值）时把区域加入两个表，并把 RESULT 第 0 项置为 true；返回该区域（或空表）。
 */
public class NarrowMapper<T> extends BaseMapper {

	@Override
	@SuppressWarnings("unchecked")
	public List<?> myMapping() {
		Map<String, Object> params = getParameters();
		Area<T> area = (Area<T>) params.get("AREA");
		AreaSorter<T> sorter = (AreaSorter<T>) params.get("AREA_FILTER");
		List<Area<T>> result = new ArrayList<Area<T>>();
		// AMS is read as a value and AMN as a ratio. A non-narrow area leaves every collection
		// untouched; RESULT must already hold an element at index 0, because set does not grow the
		// list.
		if (sorter.isNarrow(area, SplitParametersGraph.value("AMS"), SplitParametersGraph.ratio("AMN"))) {
			((List<Area<T>>) params.get("SPARSE_LIST")).add(area);
			((Set<Area<T>>) params.get("NARROW_LIST")).add(area);
			((List<Boolean>) params.get("RESULT")).set(0, true);
			result.add(area);
		}
		return result;
	}
}
