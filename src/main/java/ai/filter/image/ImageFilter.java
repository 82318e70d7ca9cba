/*
 * Removes unwanted regions from a list of image areas in two phases: noise and frame checks first,
 * then shape and size checks on the areas that survive. Each check collects rejected areas into a
 * shared removal set. It does this either by registering one mapper per area on a FilterContainer
 * and running it, or by a plain loop over AreaFilter scoring methods, and a constant selector
 * picks the container route. The shape and size checks spare a capped number of best-scoring areas
 * when they would otherwise reject every area. Debug flags print counts and list positions.
 */
package ai.filter.image;

import ai.bp.utils.SplitParametersGraph;
import ai.filter.grid.AreaFilter;
import ai.filter.mr.container.FilterContainer;
import ai.filter.mr.mapper.CentriodMapper;
import ai.filter.mr.mapper.FrameMapper;
import ai.filter.mr.mapper.NoiseMapper;
import ai.filter.mr.mapper.ShapeMapper;
import ai.filter.mr.mapper.SizeMapper;
import ai.graph.Area;
import ai.mr.IContainer;
import ai.shape.Complexity;
import ai.utils.AiGlobal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import lombok.SneakyThrows;

/**
 * Subclass of AreaFilter whose work is done in static methods, and those methods build their own
 * AreaFilter per call rather than using an ImageFilter instance.
 */
public class ImageFilter extends AreaFilter<Integer> {

	/**
	 * When true, each check prints how many areas remain before and after it runs, counted as
	 * orgList size minus removal-set size.
	 */
	private static boolean _DEBUG_1 = true;
	/**
	 * When true, prints the list positions of rejected areas after each check and of surviving
	 * areas after each phase.
	 */
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	/**
	 * When true, filterCentroid traces the list size, the distance count, the normalising maximum
	 * and each normalised distance.
	 */
	private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;
	
	/**
	 * Selector values for the switches in the dispatchers: the sequential loop variant or the
	 * FilterContainer variant.
	 */
	private static final int _APPROACH_LIST  = 4;
	private static final int _APPROACH_MERGE = 5;
	
	public ImageFilter(int level) {
		super(level);
	}

	/*
	 * step-1: filter through noise, frame filter
	 * step-2: filter again by shape and size.
	 * */
	public static List<Area<Integer>> filterAreas(List<Area<Integer>> orgList, int bgRows, int bgCols, int level) {
		// orgList is changed in place: noise and frame rejects are removed from it, while shape
		// and size rejects are removed only from the returned copy, so the caller's list keeps
		// those.
		boolean isModified = false;
		Set<Area<Integer>> removeList = new HashSet<Area<Integer>>();
		// One AreaFilter at the requested level serves every check, and level also indexes the
		// AiGlobal threshold arrays used further down.
		AreaFilter<Integer> mhfilter = new AreaFilter<Integer>(level);
		
		// I. Filter by noise
		isModified |= filterNoise(mhfilter, orgList, removeList, level);
		
		// II. Filter by frame
		isModified |= filterFrame(mhfilter, orgList, bgCols, bgRows, removeList, level);
		
		// III. Assemble the left individual region
		orgList.removeAll(removeList);
		// The copy is taken after phase one, so phase-two rejects can be dropped from it without
		// touching orgList again.
		List<Area<Integer>> resultList = new ArrayList<Area<Integer>>(orgList);
		// Printed positions are indices in orgList after the removal above, not in the caller's
		// original order.
		if(_DEBUG_2) {    			
			String leftMsg = "";
			leftMsg += "[DEBUG-2]Phrase I --- Left:";
			
			for(Area<Integer> a : resultList){
				leftMsg += orgList.indexOf(a) + ",";
			}
			leftMsg += "\n";
			
			System.out.println(leftMsg);
		}
		
		// IV. Filter by shape and size
		removeList.clear();
		// removeList was cleared, so it now gathers only phase-two rejects. Shape and size both
		// scan the same post-phase-one orgList, so an area can fail both, and the set keeps it
		// once.
		isModified |= filterShape(mhfilter, orgList, removeList, level);
		// Columns are passed as width and rows as height, matching the bgWidth and bgHeight
		// parameters, as in the frame call above.
		isModified |= filterSize(mhfilter, orgList, bgCols, bgRows, removeList, level);
		
		// V. Assemble the left individual region
    	resultList.removeAll(removeList);
    	
    	// orgList still holds the phase-two rejects here, so these indices line up with the
    	// phase-one printout.
    	if(_DEBUG_2) {    			
			String leftMsg = "";
			leftMsg += "[DEBUG-2]Phrase II --- Left:";
			
			for(Area<Integer> a : resultList){
				leftMsg += orgList.indexOf(a) + ",";
			}
			leftMsg += "\n";
			
			System.out.println(leftMsg);
		}
		    	
		return resultList;
	}

	/**
	 * The switch value is the constant _APPROACH_MERGE, so filterSizeByMR runs. The return value
	 * says whether the chosen variant flagged any area.
	 */
	private static boolean filterSize(AreaFilter<Integer> afilter, 
			                   List<Area<Integer>> orgList, int bgWidth, int bgHeight,
			                   Set<Area<Integer>> fedList, int level) {
		boolean result = false;
		
		switch(_APPROACH_MERGE){
		case _APPROACH_LIST:
			result = filterSizeByList(afilter, orgList, bgWidth, bgHeight, fedList, level);
			break;
		case _APPROACH_MERGE:
			result = filterSizeByMR(afilter, orgList, bgWidth, bgHeight, fedList, level);
			break;
		}

        return result;
	}

	/**
	 * Scores each area's size through one SizeMapper per area, all run by a single
	 * FilterContainer. The mappers share the concurrent reject set, the concurrent score tree and
	 * a one-element synchronized list whose slot 0 becomes the return value. SneakyThrows lets
	 * exceptions from run() or close() escape without a throws clause.
	 */
	@SneakyThrows
	private static boolean filterSizeByMR(AreaFilter<Integer> afilter, 
							   List<Area<Integer>> orgList, int bgWidth, int bgHeight,
							   Set<Area<Integer>> fedList, int level) {
		boolean result = false;
		// Seeded with one false element so that get(0) below works even when orgList is empty and
		// no mapper is registered.
		List<Boolean> resultList = Collections.synchronizedList(new ArrayList<Boolean>());
		resultList.add(false);

		// The count shown is the number of areas not yet in the removal set from earlier checks.
		if(_DEBUG_1){
			System.out.println("[DEBUG-1]Before filter...@filterSize()" + " # " + (orgList.size() - fedList.size()));
		}

		// Concurrent types because every mapper receives the same instances. The tree is keyed by
		// score, so two areas with an equal score keep only the one stored last.
		Set<Area<Integer>> sizeList = Collections.newSetFromMap(new ConcurrentHashMap<Area<Integer>,Boolean>());
		ConcurrentSkipListMap<Double, Area<Integer>> mTree = new ConcurrentSkipListMap<Double, Area<Integer>>();

		// try-with-resources closes the container after run() returns or throws, and the results
		// below are read only after that.
		try (IContainer con = new FilterContainer()) {
			for(Area<Integer> area : orgList) {
				SizeMapper<Integer> sizeMapper = new SizeMapper<Integer>(); 
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("AREA", area);
				parameters.put("AREA_LIST", sizeList);
				parameters.put("AREA_FILTER", afilter);
				parameters.put("RESULT", resultList);
				parameters.put("M_TREE", mTree);
				parameters.put("BG_WIDTH", bgWidth);
				parameters.put("BG_HEIGHT", bgHeight);
				sizeMapper.setParameters(parameters);
				con.registerMapper(sizeMapper);
			}
			con.run();
		}

		result = resultList.get(0);

		if(orgList.size() == sizeList.size()) {
			// Runs when every area is rejected. Caps the number of spared areas at
			// SIZE_KEEP_MIN[level]. For example, 7 scored areas with a cap of 3 means the loop
			// below takes the 3 highest scores out of sizeList, so those areas are not removed.
			int len = mTree.size();
			if(len > AiGlobal.SIZE_KEEP_MIN[level]) {
				len = AiGlobal.SIZE_KEEP_MIN[level];
			}

			Iterator<Map.Entry<Double,Area<Integer>>> iter = mTree.descendingMap().entrySet().iterator();
			Area<Integer> area;
			// len-- > 0 compares before decrementing, so exactly len entries are taken, or fewer
			// if the tree runs out first.
			while(iter.hasNext() && len-- > 0){
				Map.Entry<Double, Area<Integer>> entry = iter.next();
				area = entry.getValue();
				sizeList.remove(area);
			}
		}

		// The width and height bounds are recomputed here only for the printout; the
		// keep-or-reject decision was already made by the mappers.
		if(_DEBUG_2) {
			String filterMsg = "";
			filterMsg += "[DEBUG-2]Size filter:";
			for(Area<Integer> a : sizeList){
				filterMsg += orgList.indexOf(a) + ",";
			}

			double wmax = bgWidth * AiGlobal.WIDTH_RATIO_MAX[level];//根据图像的宽度和长度计算区域大小
			double wmin = bgWidth * AiGlobal.WIDTH_RATIO_MIN[level];
			double hmax = bgHeight * AiGlobal.HEIGHT_RATIO_MAX[level];
			double hmin = bgHeight * AiGlobal.HEIGHT_RATIO_MIN[level];
			filterMsg += "\n[DEBUG-2]width and height ratio minmum and maxmum:" + wmin + "," + wmax + "," + hmin + "," + hmax;

			System.out.println(filterMsg);
		}

		// The rejects join the caller's removal set, and filterAreas later removes them from its
		// list.
		if(sizeList!= null && sizeList.size() > 0)
			fedList.addAll(sizeList);
		
		if(_DEBUG_1){
			System.out.println("[DEBUG-1]After  filter...@filterSize()" + " # " + (orgList.size() - fedList.size()));
		}

		return result;
	}

	/**
	 * Sequential counterpart of filterSizeByMR. It scores each area with isWithinSize, flags low
	 * scores, and applies the same all-rejected fallback capped by SIZE_KEEP_MIN.
	 */
	private static boolean filterSizeByList(AreaFilter<Integer> afilter, 
			                     List<Area<Integer>> orgList, int bgWidth, int bgHeight,
			                     Set<Area<Integer>> fedList, int level) {
	boolean result = false;
	
	if(_DEBUG_1){
		System.out.println("[DEBUG-1]Before filter...@filterSize()" + " # " + (orgList.size() - fedList.size()));
	}

	Set<Area<Integer>> sizeList = new HashSet<Area<Integer>>();
	
	TreeMap<Double, Area<Integer>> mTree = new TreeMap<Double, Area<Integer>>();//用来排序的矩形

	for(Area<Integer> area : orgList) {
		double withinSize = afilter.isWithinSize(area, bgWidth, bgHeight);
		// Stored before the test so that rejected areas are also candidates for sparing. Equal
		// scores overwrite each other, and the later area wins.
		mTree.put(withinSize, area);
			
		// An area is rejected when score minus 10 is below -0.5, that is, when the score is below
		// 9.5. A score of 9.4 gives -0.6 and is rejected; 9.5 gives exactly -0.5 and is kept.
		if(withinSize - 10 < -0.5) {
			sizeList.add(area);
			result = true;
		}

	}

	// This runs only when every area was flagged, and an empty orgList also satisfies it but
	// spares nothing.
	if(orgList.size() == sizeList.size()) {
		int len = mTree.size();
		
		if(len > AiGlobal.SIZE_KEEP_MIN[level]) {
			len = AiGlobal.SIZE_KEEP_MIN[level];
		}
		
		// The walk from the top spares the highest scores first. For scores 9.2, 8.0 and 3.1 with
		// a cap of 2, the areas scoring 9.2 and 8.0 stay and the one scoring 3.1 is removed.
		Iterator<Map.Entry<Double,Area<Integer>>> iter = mTree.descendingMap().entrySet().iterator();
		Area<Integer> area;
		while(iter.hasNext() && len-- > 0){
			Map.Entry<Double, Area<Integer>> entry = iter.next();
			area = entry.getValue();
			sizeList.remove(area);
		}
	}		
	
	if(_DEBUG_2) {    			
		String filterMsg = "";
		filterMsg += "[DEBUG-2]Size filter:";    			
		for(Area<Integer> a : sizeList){
			filterMsg += orgList.indexOf(a) + ",";
		}
		
		double wmax = bgWidth * AiGlobal.WIDTH_RATIO_MAX[level];//根据图像的宽度和长度计算区域大小
		double wmin = bgWidth * AiGlobal.WIDTH_RATIO_MIN[level];
		double hmax = bgHeight * AiGlobal.HEIGHT_RATIO_MAX[level];
		double hmin = bgHeight * AiGlobal.HEIGHT_RATIO_MIN[level];
		filterMsg += "\n[DEBUG-2]width and height ratio minmum and maxmum:" + wmin + "," + wmax + "," + hmin + "," + hmax;
		
		System.out.println(filterMsg);
	}

	if(sizeList!= null && sizeList.size( )> 0)
		fedList.addAll(sizeList);
	
	if(_DEBUG_1){
		System.out.println("[DEBUG-1]After  filter...@filterSize()" + " # " + (orgList.size() - fedList.size()));
	}
	
	return result;
}

	/**
	 * Rejects areas that sit far from the group's centre. Each distance from getDist2Centriod is
	 * divided by the largest value of half an area's longer side plus its distance, and the ratio
	 * is judged per area and level. It returns false on every path.
	 */
	@SuppressWarnings("unused")
	@SneakyThrows
	private static boolean filterCentroid(AreaFilter<Integer> afilter, List<Area<Integer>> orgList, int cols, int rows, Set<Area<Integer>> fedList, int level) {
		boolean result = false;

		if(_DEBUG_1){
			System.out.println("[DEBUG-1]Before filter...@filterCentroid()" + " # " + (orgList.size() - fedList.size()));
		}

		Set<Area<Integer>> centroidList = Collections.newSetFromMap(new ConcurrentHashMap<Area<Integer>,Boolean>());
		if (_DEBUG_4)
			System.out.println("[DEBUG-4]4.1 orgList Size@filterCentroid() : " + orgList.size());

		// dist is read by list position, so it must hold at least one entry per area in orgList,
		// in the same order.
		double[] dist = afilter.getDist2Centriod(orgList);
		
		if (_DEBUG_4)
			System.out.println("[DEBUG-4]4.2 dist Size@filterCentroid() : " + dist.length);

		double max = 0;
		for(Area<Integer> area : orgList) {
			// Because max is at least each distance plus a half side, each ratio stays at or below
			// 1 when sizes and distances are non-negative. For example, distance 30 with sides 40
			// by 20 gives 50.
			double tmp = (Math.max(area.getCols(), area.getRows())/2 + dist[orgList.indexOf(area)]);
			if(tmp > max)
				max = tmp;
		}
		if (_DEBUG_4)
			System.out.println("[DEBUG-4]4.3 max@filterCentroid() : " + max);
		
		int idx = 0;
		// Same constant selector as the dispatchers, so the container branch runs. In both
		// branches idx walks orgList in step with dist.
		switch(_APPROACH_MERGE){
		case _APPROACH_LIST:
			for(Area<Integer> area : orgList) {
				if (_DEBUG_4)
					System.out.println("[DEBUG-4]4.3.1 " + idx + ":" + (dist[idx]/max));
	            
				if(!afilter.isWithinCentriod((dist[idx++]/max), area, level)) {
					centroidList.add(area);
				}
			}
			break;
		case _APPROACH_MERGE:
			// Each CentriodMapper receives its own distance, the shared maximum and the concurrent
			// centroidList as its result set.
			try (IContainer con = new FilterContainer()) {
				for(Area<Integer> area : orgList) {
					CentriodMapper<Integer> centriodMapper = new CentriodMapper<Integer>(); 
					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("AREA", area);
					parameters.put("RESULT", centroidList);
					parameters.put("DISTANCE", dist[idx++]);
					parameters.put("MAX_DISTANCE", max);
					parameters.put("LEVEL", level);
					parameters.put("AREA_FILTER", afilter);
					centriodMapper.setParameters(parameters);
					con.registerMapper(centriodMapper);
				}
				con.run();
			}		
			break;
		}
		
		
		if(_DEBUG_2) {    			
			String filterMsg = "";
			filterMsg += "[DEBUG-2]Centroid filter:";
			
			for(Area<Integer> a : centroidList){
				filterMsg += orgList.indexOf(a) + ",";
			}
			System.out.println(filterMsg);    			
			System.out.println("[DEBUG-2]graph centriod:" + Arrays.toString(afilter.calculateCentriod(orgList)));
		}    	    		

		// The union with earlier rejects tests whether this step would leave no area at all. The
		// equality relies on fedList holding only areas taken from orgList.
		Set<Area<Integer>> tmpLst = new HashSet<Area<Integer>>();
		tmpLst.addAll(fedList);
		tmpLst.addAll(centroidList);
		if((orgList.size() - tmpLst.size()) == 0) {
			System.out.println("no actual area selected");
			
			// Areas already rejected by earlier checks are skipped, because they are removed
			// regardless.
			for(Area<Integer> a : orgList) {
				if(fedList.contains(a)) {
					continue;
				}
				
				double complexity = Complexity.compute(a);
				int size = a.size();
				
				// In that case mid-sized, simple areas are spared. Size 3000 with complexity 0.2
				// stays; size 5000, or complexity 0.5, is still rejected.
				if(size > 2000 && 
				   size < 4300 && 
				   complexity < 0.39) {
					centroidList.remove(a);
				}
			}
		}
		if(centroidList!= null && centroidList.size() > 0)
			fedList.addAll(centroidList);
		
		if(_DEBUG_1){
			System.out.println("[DEBUG-1]After  filter...@filterCentroid()" + " # " + (orgList.size() - fedList.size()));
		}
		
		return result;
	}

	/**
	 * Same constant dispatch as filterSize, so filterShapeByMR runs.
	 */
	private static boolean filterShape(AreaFilter<Integer> afilter, 
								List<Area<Integer>> orgList, Set<Area<Integer>> fedList, int level) {
		boolean result = false;		
		
		switch(_APPROACH_MERGE){
		case _APPROACH_LIST:
			result = filterShapeByList(afilter, orgList, fedList, level);
			break;
		case _APPROACH_MERGE:
			result = filterShapeByMR(afilter, orgList, fedList, level);
			break;
		}
		
		return result;
	}

	/**
	 * Like filterSizeByMR but with ShapeMapper, and it passes the level instead of the background
	 * size. The all-rejected fallback is capped by OVAL_KEEP_MIN.
	 */
	@SneakyThrows
	private static boolean filterShapeByMR(AreaFilter<Integer> afilter, 
										   List<Area<Integer>> orgList, Set<Area<Integer>> fedList, int level) {
		boolean result = false;
		List<Boolean> resultList = Collections.synchronizedList(new ArrayList<Boolean>());
		resultList.add(false);

		if(_DEBUG_1){
			System.out.println("[DEBUG-1]Before filter...@filterShape()" + " # " + (orgList.size() - fedList.size()));
		}

		Set<Area<Integer>> shapeList = Collections.newSetFromMap(new ConcurrentHashMap<Area<Integer>,Boolean>());
		// Keyed by oval score. Areas with equal scores collapse into one entry, so fewer areas
		// than the cap may be spared.
		ConcurrentSkipListMap<Double, Area<Integer>> mTree = new ConcurrentSkipListMap<Double, Area<Integer>>();

		try (IContainer con = new FilterContainer()) {
			for(Area<Integer> area : orgList) {
				ShapeMapper<Integer> shapeMapper = new ShapeMapper<Integer>(); 
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("AREA", area);
				parameters.put("AREA_LIST", shapeList);
				parameters.put("AREA_FILTER", afilter);
				parameters.put("RESULT", resultList);
				parameters.put("M_TREE", mTree);
				parameters.put("LEVEL", level);
				shapeMapper.setParameters(parameters);
				con.registerMapper(shapeMapper);
			}
			con.run();
		}

		result = resultList.get(0);

		if(orgList.size() == shapeList.size()) {
			int len = mTree.size();
			// Runs when every area is rejected. Caps the spared count at OVAL_KEEP_MIN[level].
			// For example, 5 scored areas with a cap of 2 spares the 2 highest oval scores.
			if(len > AiGlobal.OVAL_KEEP_MIN[level]) {
				len = AiGlobal.OVAL_KEEP_MIN[level];
			}

			Iterator<Map.Entry<Double,Area<Integer>>> iter = mTree.descendingMap().entrySet().iterator();
			Area<Integer> area;
			while(iter.hasNext() && len-- > 0){
				Map.Entry<Double, Area<Integer>> entry = iter.next();
				area = entry.getValue();
				shapeList.remove(area);
			}
		}

		if(_DEBUG_2) {    			
			String filterMsg = "";
			filterMsg += "[DEBUG-2]Shape filter:";

			for(Area<Integer> a : shapeList){
				filterMsg += orgList.indexOf(a) + ",";
			}
			System.out.println(filterMsg);
		}

		// Added to the shared removal set, which filterAreas applies only to its copy.
		if(shapeList!= null && shapeList.size() > 0)
			fedList.addAll(shapeList);

		if(_DEBUG_1){
			System.out.println("[DEBUG-1]After  filter...@filterShape()" + " # " + (orgList.size() - fedList.size()));
		}

		return result;
	}

	/**
	 * Sequential shape check. It scores each area with isOval and flags it when the score lies
	 * outside the level's OVAL_RATIO_MIN to OVAL_RATIO_MAX range; the bounds themselves pass.
	 */
	private static boolean filterShapeByList(AreaFilter<Integer> afilter, 
            List<Area<Integer>> orgList,Set<Area<Integer>> fedList, int level) {
        boolean result = false;
        
        if(_DEBUG_1){
            System.out.println("[DEBUG-1]Before filter...@filterShape()" + " # " + (orgList.size() - fedList.size()));
        }

        Set<Area<Integer>> shapeList = new HashSet<Area<Integer>>();
        TreeMap<Double, Area<Integer>> mTree = new TreeMap<Double, Area<Integer>>();        
        
        for(Area<Integer> area : orgList) {

            double oval = afilter.isOval(area);	
            mTree.put(oval,area);
            
            // With a range of 0.6 to 0.9, a score of 0.6 passes, while 0.55 and 0.95 are both
            // rejected.
            if((oval < AiGlobal.OVAL_RATIO_MIN[level]) || 
               (oval > AiGlobal.OVAL_RATIO_MAX[level])) {
                shapeList.add(area);
                result = true;
            }
        }    		
		if(orgList.size() == shapeList.size()) {
			int len = mTree.size();
			if(len > AiGlobal.OVAL_KEEP_MIN[level]) {
				len = AiGlobal.OVAL_KEEP_MIN[level];
			}

			// Sparing takes the highest scores, which can include areas that failed by exceeding
			// the maximum rather than by falling short of the minimum.
			Iterator<Map.Entry<Double,Area<Integer>>> iter = mTree.descendingMap().entrySet().iterator();
			Area<Integer> area;
			while(iter.hasNext() && len-- > 0){
				Map.Entry<Double, Area<Integer>> entry = iter.next();
				area = entry.getValue();
				shapeList.remove(area);//从列表中去掉
			}
		}
       
        if(_DEBUG_2) {    			
            String filterMsg = "";
            filterMsg += "[DEBUG-2]Shape filter:";
            
            for(Area<Integer> a : shapeList){
                filterMsg += orgList.indexOf(a) + ",";
            }
            System.out.println(filterMsg);    			
        }

        if(shapeList!= null && shapeList.size() > 0)
            fedList.addAll(shapeList);

        if(_DEBUG_1){
            System.out.println("[DEBUG-1]After  filter...@filterShape()" + " # " + (orgList.size() - fedList.size()));
        }
        
        return result;
    }

	/**
	 * Same constant dispatch, so filterNoiseByMR runs.
	 */
	private static boolean filterNoise(AreaFilter<Integer> afilter, 
							   List<Area<Integer>> orgList, Set<Area<Integer>> fedList, int level) {

		boolean result = false;
		
		switch(_APPROACH_MERGE){
		case _APPROACH_LIST:
			result = filterNoiseByList(afilter, orgList, fedList, level);
			break;
		case _APPROACH_MERGE:
			result = filterNoiseByMR(afilter, orgList, fedList, level);
			break;
		}
		
		return result;
	}

	/**
	 * One NoiseMapper per area, with flagged areas gathered in noiseList. Unlike shape and size,
	 * no area is spared when all are flagged, so this step alone can reject the whole list.
	 */
	@SneakyThrows
	private static boolean filterNoiseByMR(AreaFilter<Integer> afilter, 
								   List<Area<Integer>> orgList, Set<Area<Integer>> fedList, int level) {

		boolean result = false;	
		List<Boolean> resultList = Collections.synchronizedList(new ArrayList<Boolean>());
		resultList.add(false);

		if(_DEBUG_1){
			System.out.println("[DEBUG-1]Before filter...@filterNoise()" + " # " + (orgList.size() - fedList.size()));
		}

		Set<Area<Integer>> noiseList = Collections.newSetFromMap(new ConcurrentHashMap<Area<Integer>,Boolean>());
		try (IContainer con = new FilterContainer()) {
			for(Area<Integer> area : orgList) {
				NoiseMapper<Integer> noiseMapper = new NoiseMapper<Integer>(); 
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("AREA", area);
				parameters.put("AREA_LIST", noiseList);
				parameters.put("AREA_FILTER", afilter);
				parameters.put("RESULT", resultList);
				noiseMapper.setParameters(parameters);
				con.registerMapper(noiseMapper);
			}
			con.run();
		}

		// Slot 0 after the run is the reported result; it stays false when orgList is empty.
		result = resultList.get(0);

		if(_DEBUG_2) {    			
			String filterMsg = "";
			filterMsg += "[DEBUG-2]Noise filter:";

			for(Area<Integer> a : noiseList){
				filterMsg += orgList.indexOf(a) + ",";
			}

			System.out.println(filterMsg);
		}

		if(noiseList!= null && noiseList.size( )> 0)
			fedList.addAll(noiseList);

		if(_DEBUG_1){
			System.out.println("[DEBUG-1]After  filter...@filterNoise()" + " # " + (orgList.size() - fedList.size()));
		}
		
		return result;
	}

	/**
	 * Sequential noise check. It flags every area that isNoise reports, with no all-rejected
	 * fallback.
	 */
	private static boolean filterNoiseByList(AreaFilter<Integer> afilter, 
								 List<Area<Integer>> orgList, Set<Area<Integer>> fedList, int level) {
		

		boolean result = false;

		if(_DEBUG_1){
			System.out.println("[DEBUG-1]Before filter...@filterNoise()" + " # " + (orgList.size() - fedList.size()));
		}

		Set<Area<Integer>> noiseList = new HashSet<Area<Integer>>();

		for(Area<Integer> area : orgList) {
			// Passes the level-independent minimum size and narrowness of the live split parameters
			// (AMS, AMN), so every level sees the same noise rule.
			if(afilter.isNoise(area, 8, SplitParametersGraph.value("AMS"), SplitParametersGraph.ratio("AMN"))) {
				noiseList.add(area);
				result = true;
			}
		}

		if(_DEBUG_2) {
			String filterMsg = "";
			filterMsg += "[DEBUG-2]Noise filter:";

			for(Area<Integer> a : noiseList){
				filterMsg += orgList.indexOf(a) + ",";
			}

			System.out.println(filterMsg);
		}

		if(noiseList!= null && noiseList.size( )> 0)
			fedList.addAll(noiseList);

		if(_DEBUG_1){
			System.out.println("[DEBUG-1]After  filter...@filterNoise()" + " # " + (orgList.size() - fedList.size()));
		}

		return result;
	}

	/**
	 * Same constant dispatch, so filterFrameByMR runs.
	 */
	private static boolean filterFrame(AreaFilter<Integer> afilter, 
							   List<Area<Integer>> orgList, int bgWidth, int bgHeight, Set<Area<Integer>> fedList, int level) {
		
		boolean result = false;
		
		switch(_APPROACH_MERGE){
		case _APPROACH_LIST:
			result = filterFrameByList(afilter, orgList, bgWidth, bgHeight, fedList, level);
			break;
		case _APPROACH_MERGE:
			result = filterFrameByMR(afilter, orgList, bgWidth, bgHeight, fedList, level);
			break;
		}
		
		return result;

	}

	/**
	 * One FrameMapper per area, each given the background width and height. Flagged areas join the
	 * removal set, again with no all-rejected fallback.
	 */
	@SneakyThrows
	private static boolean filterFrameByMR(AreaFilter<Integer> afilter, 
								   List<Area<Integer>> orgList, int bgWidth, int bgHeight, Set<Area<Integer>> fedList, int level) {
		
		boolean result = false;
		List<Boolean> resultList = Collections.synchronizedList(new ArrayList<Boolean>());
		resultList.add(false);

		if(_DEBUG_1){
			System.out.println("[DEBUG-1]Before filter...@filterFrame()" + " # " + (orgList.size() - fedList.size()));
		}

		Set<Area<Integer>> frameList = Collections.newSetFromMap(new ConcurrentHashMap<Area<Integer>,Boolean>());
		try (IContainer con = new FilterContainer()) {
			for(Area<Integer> area : orgList) {
				FrameMapper<Integer> frameMapper = new FrameMapper<Integer>(); 
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("AREA", area);
				parameters.put("AREA_LIST", frameList);
				parameters.put("AREA_FILTER", afilter);
				parameters.put("BG_WIDTH", bgWidth);
				parameters.put("BG_HEIGHT", bgHeight);
				parameters.put("RESULT", resultList);
				frameMapper.setParameters(parameters);
				con.registerMapper(frameMapper);
			}
			con.run();
		}

		// Slot 0 after the run is the reported result, read only once the container has been
		// closed.
		result = resultList.get(0);

		if(_DEBUG_2) {    			
			String filterMsg = "";
			filterMsg += "[DEBUG-2]Frame filter:";

			for(Area<Integer> a : frameList){
				filterMsg += orgList.indexOf(a) + ",";
			}
			System.out.println(filterMsg);    			
		}

		if(frameList!= null && frameList.size() > 0)
			fedList.addAll(frameList);

		if(_DEBUG_1){
			System.out.println("[DEBUG-1]After  filter...@filterFrame()" + " # " + (orgList.size() - fedList.size()));
		}

		return result;
	}

	/**
	 * Sequential frame check. isFrame decides each area from the area and the background
	 * dimensions, and every flagged area is removed.
	 */
	private static boolean filterFrameByList(AreaFilter<Integer> afilter, 
								                 List<Area<Integer>> orgList, int bgWidth,int bgHeight, Set<Area<Integer>> fedList, int level) {
		
		boolean result = false;

		if(_DEBUG_1){
			System.out.println("[DEBUG-1]Before filter...@filterFrame()" + " # " + (orgList.size() - fedList.size()));
		}

		Set<Area<Integer>> frameList = new HashSet<Area<Integer>>();

		for(Area<Integer> area : orgList) {
			if(afilter.isFrame(area, bgWidth, bgHeight)) {//bgwidth bgheight 背景图片的大小
				frameList.add(area);
				result = true;
			}
		}

		if(_DEBUG_2) {    			
			String filterMsg = "";
			filterMsg += "[DEBUG-2]Frame filter:";

			for(Area<Integer> a : frameList){
				filterMsg += orgList.indexOf(a) + ",";
			}
			System.out.println(filterMsg);    			
		}

		if(frameList!= null && frameList.size() > 0)
			fedList.addAll(frameList);

		if(_DEBUG_1){
			System.out.println("[DEBUG-1]After  filter...@filterFrame()" + " # " + (orgList.size() - fedList.size()));
		}

		return result;
	}

}
