/*
 * Scores a recognition result by how many areas it holds, so fewer areas mean lower error; a
 * missing AREAS list scores Double.MAX_VALUE.
 */
package ai.bp.target;

import ai.bp.IBPTarget;
import ai.graph.Area;

import java.util.List;
import java.util.Map;

public class BpTargetByAreaCount implements IBPTarget {

	@Override
	public double calcError(String target, Map<String, ?> recgResults) {
		List<Area<Integer>> finalAreas = (List<Area<Integer>>) recgResults.get("AREAS");
		if (finalAreas == null)
			return Double.MAX_VALUE;
		return finalAreas.size();
	}
	
}
