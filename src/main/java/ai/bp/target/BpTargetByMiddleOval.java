/*
 * Accepts a segmentation only when its largest area is large and its bounding box lies within
 * fixed pixel limits. Accepted results score their area count, rejected ones score
 * Integer.MAX_VALUE, and a missing list scores Double.MAX_VALUE.
 */
package ai.bp.target;

import ai.bp.IBPTarget;
import ai.graph.Area;

import java.util.List;
import java.util.Map;

public class BpTargetByMiddleOval implements IBPTarget {

	@Override
	public double calcError(String target, Map<String, ?> recgResults) {
		List<Area<Integer>> finalAreas = (List<Area<Integer>>) recgResults.get("AREAS");
		if (finalAreas == null)
			return Double.MAX_VALUE;
		int maxSize = 0;
		Area<Integer> maxArea = null;
		for(Area<Integer> area : finalAreas){
			// The strict comparison keeps the first of several equally large areas.
			if(area.size() > maxSize){
				maxSize = area.size();
				maxArea = area;
			}
		}
		// An empty list, or one whose areas all have size 0, leaves maxArea null.
		if (maxArea == null)
			return Integer.MAX_VALUE;
		int areaMaxX  = maxArea.getExternalRectangle().getMaxX();
		int areaMaxY  = maxArea.getExternalRectangle().getMaxY();
		int areaMinX  = maxArea.getExternalRectangle().getMinX();
		int areaMinY  = maxArea.getExternalRectangle().getMinY();
		
		int MAX_X_LIMIT = 340;
		int MAX_Y_LIMIT = 450;
		int MIN_X_LIMIT = 46;
		int MIN_Y_LIMIT = 48;
		
		// The largest area needs at least 75000 cells, with x between 46 and 340 and y between 48
		// and 450.
		if(maxArea.size()>=75000 && areaMaxX<=MAX_X_LIMIT
				&& areaMaxY<=MAX_Y_LIMIT && areaMinX>=MIN_X_LIMIT
				&& areaMinY>=MIN_Y_LIMIT){
			return finalAreas.size();
		}
		else
			return Integer.MAX_VALUE;
	}

}
