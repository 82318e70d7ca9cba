/*
 * Builds a shared weight map from labelled training images. trainingDiagnose runs recognize on
 * each file, turns each foreground area into rows of eigen values, and lets an ImageWeightGraph
 * add weight for every row under the label's value. main feeds a GOOD folder and a BAD folder into
 * one map, then hands it to a CurveWeightGraph.
 */
package ai.service.imp;

import ai.calc.grid.EigenCalc;
import ai.eigens.CurveWeightGraph;
import ai.eigens.ImageWeightGraph;
import ai.graph.Area;
import ai.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaferDiagnose {
	/**
	 * Only _DEBUG_1 is switched on, by the static block; it prints one line per training file.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static final String PROMPT_DIAG_PPT = "个数统计: ";

	static {
		_DEBUG_1 = true;
	}
	
	private static double diagnose(Area<Integer> area){
		double result = 0.0D;
		
		ImageWeightGraph wg = new ImageWeightGraph();
		wg.getMap(0);
		
		return result;
	}
	
	/**
	 * 返回区域个数统计的字符串
	 * @param areas
	 * @return
	 */
	public static String diagnose(List<Area<Integer>> areas){
		String resultDiagnoseStr = PROMPT_DIAG_PPT;
		int diagBadCount = 0;
		
		double[] simularity = new double[areas.size()];
		double sumSimularity = 0.0D;
		
		// The returned text is the prompt followed by the area count as a double, so three areas
		// give the prompt plus 3.0.
		sumSimularity = areas.size();
		return resultDiagnoseStr + sumSimularity;
	}
	
	/**对训练集进行分析
	 * 返回此次分析的图片个数
	 * @param files
	 * @param type
	 * @param map
	 * @return
	 */
	public static int trainingDiagnose(ArrayList<File> files, String type, Map<String, Double[]> map){
		int count = 0;
		double simularity = 0.0D;
		
		// GOOD maps to 1.0, BAD to -1.0 and any other label to 0.0; the comparison is
		// case-sensitive.
		if( type.equals("GOOD") ) simularity = 1.0D;
		else if( type.equals("BAD") ) simularity = -1.0D;
		else simularity = 0.0D;
		
		ImageWeightGraph wg = new ImageWeightGraph();
		
		for (File file : files) {
			String ImageFile = file.getAbsolutePath();
			if( _DEBUG_1 )
			System.out.println("Current File: " + ImageFile + " with Map Size: " + map.size() +
					" at Times: " + count);

			Map<String, Object> recgResults = ImageProcess.recognize( ImageFile );
			List<Area<Integer>> finalAreas = (List<Area<Integer>>)recgResults.get("AREAS");
			
			for( Area<Integer> orgarea : finalAreas){
				// Each row of the eigen matrix is passed on separately, all with the same label
				// value.
				int[][] eigens = new EigenCalc().getUnifyEigens( orgarea, 1, 0);
				for( int j=0;j<eigens.length; j++){
					wg.distributeWeight( eigens[j], simularity, map);
				}
			}
			count++;
		}
		return count;
	}
	
	public static void main(String[] args) {
		
		String inDir = "C:/Test/rjh_data";
		String[][] dirs = new String[][]{
				{"/good_103", "GOOD"}, {"/bad_117", "BAD"}
		};

		// One map collects weights from both folders, so GOOD and BAD contributions accumulate
		// together.
		Map<String, Double[]> map = new HashMap<String, Double[]>();
		
		for (String[] dir : dirs) {
			String fdir = inDir + dir[0];
			String type = dir[1];
			// Folders that do not exist are skipped.
			if( new File( fdir).isDirectory() ){
				ArrayList<File> files = FileUtils.getListFiles(fdir);
				trainingDiagnose(files, type, map);
			}
		}
		
		if( map != null && map.size() > 0 ){
			CurveWeightGraph cg = new CurveWeightGraph();
			cg.setMap(map);
		}
		
	}
}
