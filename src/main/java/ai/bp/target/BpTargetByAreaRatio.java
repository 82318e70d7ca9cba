/*
 * Scores a segmentation by comparing a seven-value summary of its areas with fixed target values
 * and summing the squared gaps. calcError(String, Map) reads image height H, width W and the AREAS
 * list. It builds the summary with calcOutput and scores it with calcError(double[]). A missing
 * list scores Double.MAX_VALUE.
 */
package ai.bp.target;

import ai.bp.IBPTarget;
import ai.graph.Area;

import java.util.List;
import java.util.Map;

public class BpTargetByAreaRatio implements IBPTarget {

	public static final int OUTPUT_ARRAY_LENGTH = 7; 
	
	public static final double NUM_OF_AREA_5_LESS	 = 5;
	public static final double NUM_OF_AREA_5_TO_10   = 3;
	public static final double NUM_OF_AREA_10_TO_20  = 2;
	public static final double NUM_OF_AREA_20_MORE   = 1;
	
	public static final double HEIGHT_WIDTH_RATIO    = 1.4;
	public static final double CONVEX_DEGREE         = 2.4;
	
	public static final double PERCENT_FRAGMENT_AREA = 5;
	
	/**
	 * Slot order must match calcOutput: four size-band counts, mean height-width ratio, mean
	 * convex degree, then fragment percentage.
	 */
	public static final double[] target = 
		{NUM_OF_AREA_5_LESS, NUM_OF_AREA_5_TO_10, NUM_OF_AREA_10_TO_20, NUM_OF_AREA_20_MORE, 
			HEIGHT_WIDTH_RATIO, CONVEX_DEGREE, PERCENT_FRAGMENT_AREA};
	
	@Override
	public double calcError(String target, Map<String, ?> recgResults) {
		int height = (int) recgResults.get("H");
		int width = (int) recgResults.get("W");
		List<Area<Integer>> finalAreas = (List<Area<Integer>>) recgResults.get("AREAS");
		if (finalAreas == null)
			return Double.MAX_VALUE;
		double[] output = calcOutput(finalAreas,height, width);
		double error = calcError(output);
		return error;
	}

	/**
	 * Gaps in the four count slots are kept only when output is below target, so extra areas in a
	 * band cost nothing; the fragment slot is kept only when above target. Example: output 7
	 * against target 5 in slot 0 gives 0, while 2 gives (2-5)^2 = 9.
	 */
	public double calcError(double[] output){
		double totalError = 0;
		double[] errors = new double[OUTPUT_ARRAY_LENGTH];
		for(int i=0;i<errors.length;i++){
			errors[i] = output[i] - target[i];
			if(errors[i] > 0 &&  i<4)
				errors[i] = 0;
			if(i==6 && errors[i] < 0)
				errors[i] = 0;
		}
		for(int i=0;i<errors.length;i++){
			totalError += Math.pow(errors[i],2);
		}
		return totalError;
	}

	//	总面积小于0.005的不分块
	public double[] calcOutput(List<Area<Integer>> areas, double h, double w){
		double[] output = new double[OUTPUT_ARRAY_LENGTH];
		double totalArea = h*w;
		for(Area<Integer> area : areas){
			double height = area.getRows();
			double width = area.getCols();
			// Longer side over shorter side, so the ratio is at least 1; a 10 by 40 box gives 4.
			double heightWidthRatio = height>width? height/width: width/height;
			double perimeter = area.getInnerEdge().size();
			// Example: size 100 with 40 inner-edge cells gives 4000/1600 = 2.5.
			double convexDegree = (40*area.size())/(perimeter*perimeter);
			double areaProportion = area.size()/totalArea;

			// Bands use strict bounds, so a proportion of exactly 0.005, 0.05, 0.1 or 0.2 lands in
			// no count slot and, for 0.005, not in slot 6 either.
			if(areaProportion>0.005 && areaProportion<0.05)
				output[0]+=1;
			if(areaProportion>0.05 && areaProportion<0.1)
				output[1]+=1;
			if(areaProportion>0.1 && areaProportion<0.2)
				output[2]+=1;
			if(areaProportion>0.2)
				output[3]+=1;
			output[4]+=heightWidthRatio;
			output[5]+=convexDegree;
			if(areaProportion<0.005)
				output[6]+=areaProportion;
		}
		// Slots 4 and 5 become means over all areas; slot 6 becomes the percent of the image
		// covered by areas below 0.5% each.
		output[4] /= areas.size();
		output[5] /= areas.size();
		output[6] *= 100;
		return output;
	}
	
}
