/*
 * Scores a segmentation by the share of the image held by its largest area, as 100 times one minus
 * that share, so one area covering the whole image scores 0.
 */
package ai.bp.target;

import ai.bp.IBPTarget;
import ai.graph.Area;

import java.util.List;
import java.util.Map;

public class BpTargetByMaxAreaSize implements IBPTarget {

	@Override
	public double calcError(String target, Map<String, ?> recgResults) {
		int height = (int) recgResults.get("H");
		int width = (int) recgResults.get("W");
		List<Area<Integer>> finalAreas = (List<Area<Integer>>) recgResults.get("AREAS");
		if (finalAreas == null)
			return Double.MAX_VALUE;
		double totalArea = height * width;
		int maxSize = 0;
		for(Area<Integer> area : finalAreas){
			if(area.size() > maxSize){
				maxSize = area.size();
			}
		}
		double areaProportion = maxSize/totalArea;
		// Example: largest area 30000 in a 200 by 300 image gives (1-0.5)*100 = 50; an empty list
		// gives 100.
		double error = (1-areaProportion)*100;
		return error;
	}

}
