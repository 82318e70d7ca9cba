package ai.grid.image;

import ai.bp.utils.SplitParametersGraph;
import ai.calc.grid.MergeAreas;
import ai.calc.grid.MergeSparses;
import ai.filter.grid.AreaSorter;
import ai.graph.Area;
import ai.graph.Node;
import ai.graph.mr.container.ShapeContainer;
import ai.grid.GridRecognizer;
import ai.grid.handler.GreyscaleMergeHandler;
import ai.grid.handler.IMergeHandler;
import ai.grid.impl.AreaImpl;
import ai.grid.matrix.NodeMatrix;
import ai.grid.mr.mapper.NarrowMapper;
import ai.grid.mr.splitter.NodeSplit;
import ai.mr.IContainer;
import ai.utils.AiGlobal;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 라이브러리 사용법
 * Image 매트릭스를 기본 인자로 받는다.
 * 여기에 Gradient Image 매트릭스를 추가할 수도 있다
 * 이때 Gradient Image 매트릭스를 nullable로 설계한다.
 */
public class ImageRecognizer extends GridRecognizer<Integer>{

	private static boolean _DEBUG_1 = false;	//거의 모든 정보
	private static boolean _DEBUG_2 = false;	//접근하는 정보 대부분..분석하는 용도
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;	//프로그램 분석용-접근은 점적다...
	private static boolean _DEBUG_5 = false;	//극도로 세세한 정보 - 디버깅 용도
	static {
		// This static block overrides the initializer above, so every line gated by _DEBUG_1
		// prints to standard output, including some labelled DEBUG-2 or DEBUG-5.
		_DEBUG_1 = true;
	}
	
//===================== Objects for parsing image information =====================
	private Integer[][] myImageMatrix;
	private Integer[][] myGradientMatrix;
	private Integer[][] myMarkMatrix;

//===================== Final Calculated Results =====================
	List<Area<Integer>> myFrontAreas = null;

	List<Area<Integer>> myBackAreas = null;

//=============== Objects for Multiple Usages ==================
	private NodeMatrix<Integer> relation = null;
	
	private NodeSplit<Integer> matrixN = null;
	
	private AreaSorter<Integer> mhsorter = null;
	
	private IMergeHandler<Integer> mhandler = null;
	
//===================== Operation Mode Settings =====================
	/**for Unit-Testing*/
	private static final boolean _APPROACH_DUMMY = false;
	
	private static final int _APPROACH_MARK = AiGlobal.SPARSE_MARK_DEFAULT;
	
	private static final int _APPROACH_MERGE_WAYS = 3;
	
	private static final int _APPROACH_MERGE_BY = 5;

//===================== Constructors ====================================
	/**
	 * Constructor method just for keeping data necessary for calculation.
	 * 
	 * @param imageIntensities
	 */
	public ImageRecognizer(Integer[][] imageIntensities) {
		super();
		
		// The array reference is kept, so later changes to the caller's array are seen by the
		// recognizer.
		this.myImageMatrix = imageIntensities;
	}
	
	/**
	 * This is a option setting method for the gradient matrix.
	 */
	public ImageRecognizer setGradients(Integer[][] imageGradients) {
		// Returns this so the optional setters can be chained after the constructor.
		this.myGradientMatrix = imageGradients;
		return this;
	}

	/**
	 * This is a option setting method for the mark matrix.
	 */
	public ImageRecognizer setMarks(Integer[][] imageMarks) {
		this.myMarkMatrix = imageMarks;
		return this;
	}
	
	/**
	 * Make an arranged area list from the image, gradient and mark matrices.
	 * 
	 * @return List<Area<Integer>>
	 */
	private List<Area<Integer>> recognizeImage() {
		List<Area<Integer>> result = null;
		
		// mhsorter is only assigned here, and comexAreas reads it, so it is null until this method
		// has run.
		mhsorter = new AreaSorter<Integer>();
		
		this.mhandler = new GreyscaleMergeHandler();
		
		// The matrices are passed in the fixed order image, gradient, mark. Gradient and mark stay
		// null unless their setters were called.
		Integer[][][] weightMatrix = {this.myImageMatrix, this.myGradientMatrix, this.myMarkMatrix};
		result = this.recognizeImage(weightMatrix, this.mhandler);
		
		return result;
	}
	
	/**
	 * For Unit-Test
	 */
	private List<Area<Integer>> dummyImage(IMergeHandler<Integer> mhandler, AreaSorter<Integer> afilter) {
		
		/******************************
		 * In case of Dummy DATA Mode *
		 ******************************/ 
		List<Area<Integer>> result = null;
		
		this.relation = new NodeMatrix<Integer>(this.myImageMatrix, mhandler, Integer.class);
		if(_DEBUG_1) System.out.println("[DEBUG-2]Splitting Nodes into 3 x 3 areas");
		this.matrixN = new NodeSplit<Integer>(this.relation);

		// Example for a 12 x 12 matrix: the first area covers rows 1 to 6 and columns 1 to 6 (36
		// nodes). The second starts at row 6, column 7 and spans 5 x 5, reaching column 11.
		int height1 = this.myImageMatrix.length / 2,
			height2 = this.myImageMatrix.length / 3 + 1,
			width1 = this.myImageMatrix.length / 2,
			width2 = this.myImageMatrix.length / 3 + 1;
		int posX1 = 1, posY1 = 1, posX2 = 0, posY2 = 0;
		posY2 = this.myImageMatrix.length / 2;
		posX2 = this.myImageMatrix[0].length / 2 + 1;

		List<Node<Integer>> dummyArea1 = new ArrayList<Node<Integer>>(), 
				dummyArea2 = new ArrayList<Node<Integer>>();
		for(int i = 0; i < height1; i++) {
			for(int j = 0; j < width1; j++) {
				Node<Integer> node = this.relation.findNodeByRowsCols((posY1 + i), (posX1 + j));
				node.setAbsolute_x(posX1 + i).setAbsolute_y(posY1 + j);
				dummyArea1.add(node);
			}
		}
		for(int i = 0; i < height2; i++) {
			for(int j = 0; j < width2; j++) {
				Node<Integer> node = this.relation.findNodeByRowsCols((posY2 + i), (posX2 + j));
				node.setAbsolute_x(posX2 + i).setAbsolute_y(posY2 + j);
				dummyArea2.add(node);
			}
		}
		result = new ArrayList<Area<Integer>>();
		result.add(new AreaImpl<Integer>(dummyArea1));
		result.add(new AreaImpl<Integer>(dummyArea2));
		
		return result;
	}
	
	/**
	 * Calculate the final front areas imposed by the main image.
	 * 
	 * @return
	 */
	public List<Area<Integer>> getFrontAreas() {
		// The result is computed once and cached; later calls return the same list.
		if(myFrontAreas == null) {
			if(_DEBUG_2) System.out.println("[DEBUG-2]Calculating final front areas");
			myFrontAreas = this.recognizeImage();
		}
		if(_DEBUG_5) {
			for(Area<Integer> area : myFrontAreas)
				area.print("Size: " + area.size() + " Rows: " + area.getRows() + " Cols: " + area.getCols(), "ImageRecognizer->getFrontAreas()");
		}
		return myFrontAreas;
	}
	
	/**
	 * Calculate the final back areas belongs to the main image if it can be calculated.
	 * 
	 * @return
	 */
	public List<Area<Integer>> getBackAreas() {
		// The front areas are computed first when getFrontAreas has not run yet.
		if(myBackAreas == null) {
			if(_DEBUG_2) System.out.println("[DEBUG-2]Calculating final back areas");
			
			MergeAreas<Integer> ma = new MergeAreas<Integer>();
			List<Area<Integer>> backAreas = ma.getFinalArea(getFrontAreas(), this.myImageMatrix, this.relation);
			if(backAreas != null) {
				if(_DEBUG_5) this.matrixN.printAreas(backAreas);
				myBackAreas = backAreas;
			}
			else {//if back images cannot be calculated, return with an empty list...
				myBackAreas = new ArrayList<Area<Integer>>();
				if(_DEBUG_3) System.out.println("[DEBUG-3]Calculating failure for back areas");
			}
		}		
		
		return myBackAreas;
	}
	
	/**
	 * 
	 * @param orgList
	 * @return list of comexed areas
	 */
	public List<Area<Integer>> comexAreas(List<Area<Integer>> orgList){
		
		// Copying into a LinkedHashSet drops equal duplicates and keeps the input order. The caller's
		// list is not changed.
		Set<Area<Integer>> orgSet = new LinkedHashSet<Area<Integer>>(orgList);
		boolean isModified = false;
		
		// The mark filter runs before the narrow filter, so the narrow check sees the areas left
		// after mark pieces have been merged.
		isModified |= this.filterMark(this.mhsorter, orgSet);
		
		isModified |= this.filterNarrow(this.mhsorter, orgSet);
		
		List<Area<Integer>> resultList =  new ArrayList<Area<Integer>>(orgSet);
		
	    return resultList;
	}

	/**
	 * Filter set of areas not to have narrow in structure.
	 * In default, narrow areas are removed and merged by the neighbor areas.
	 * 
	 * @param afilter
	 * @param orgList
	 * @return
	 */
	protected boolean filterNarrow(AreaSorter<Integer> afilter, Set<Area<Integer>> orgList) {
		boolean result = false;

		// Only 4 and 5 are handled; any other value leaves the set unchanged and returns false.
		switch(_APPROACH_MERGE_BY) {
			case 4: result = this.filterNarrowByList(afilter, orgList);break;
			case 5: result = this.filterNarrowByMr(afilter, orgList);break;
		}

		return result;
	}
	
	/**
	 * MR Version
	 * 
	 * @param afilter
	 * @param orgList
	 * @return
	 */
	@SneakyThrows
	protected boolean filterNarrowByMr(AreaSorter<Integer> afilter, Set<Area<Integer>> orgList) {
		boolean result = false;
		if(_DEBUG_1) System.out.println("[DEBUG-5]Before filter...@filterNarrow() # " + orgList.size());

		/********************
		 * MapReduce Field *
		 ********************/
		List<Boolean> resultList = Collections.synchronizedList(new ArrayList<Boolean>());//container for result value as Boolean
		// Slot 0 is seeded with false so that get(0) below has a value even when no mapper writes
		// a result.
		resultList.add(false);
		// The narrow set, sparse list and result list are thread-safe collections because every
		// mapper writes into the same instances.
		Set<Area<Integer>> narrowList = Collections.newSetFromMap(
				new ConcurrentHashMap<Area<Integer>, Boolean>());
		List<Area<Integer>> sparses = Collections.synchronizedList(
				new ArrayList<Area<Integer>>());
		// The container is closed when this block ends; results are read from the shared
		// collections only after run() and close have finished.
		try(IContainer<Area<Integer>> container = new ShapeContainer<Area<Integer>>()){
			// One mapper is registered per area, and all mappers share the same filter and output
			// collections.
			for(Area<Integer> area : orgList) {
				NarrowMapper<Integer> mapper = new NarrowMapper<Integer>();
				
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("AREA", area);
				parameters.put("AREA_FILTER", afilter);
				parameters.put("NARROW_LIST", narrowList);
				parameters.put("SPARSE_LIST", sparses);
				parameters.put("RESULT", resultList);
				mapper.setParameters(parameters);
				
				container.registerMapper(mapper);
			}
			
			container.run();
		}
		result = resultList.get(0);
		if(_DEBUG_5) {
			System.out.println("[DEBUG-5]Before @filterNarrowByMr() -- narrowList Size : " + narrowList.size());
			System.out.println("[DEBUG-5]Before @filterNarrowByMr() -- orgList Size : " + orgList.size());
			System.out.println("[DEBUG-5]Before @filterNarrowByMr() -- sparseList Size : " + sparses.size());
		}
		// Narrow areas leave the set before merging, so mergeNarrow only receives the remaining
		// areas as merge targets; the sparse areas are added back afterwards.
		orgList.removeAll(narrowList);
		MergeSparses<Integer> ma = new MergeSparses<Integer>();
		ma.mergeNarrow(new ArrayList<Area<Integer>>(orgList), sparses);
		if(_DEBUG_1) System.out.println("[DEBUG-5]After  filter...@filterNarrow() # " + orgList.size() + " -- sparseList # " + sparses.size());
		orgList.addAll(sparses);
		
		return result;
	}
	
	private boolean filterNarrowByList(AreaSorter<Integer> afilter, Set<Area<Integer>> orgList) {
		boolean result = false;
		// The same Area objects go into both collections. They are removed from the set and
		// re-added after mergeNarrow has processed them.
		Set<Area<Integer>> narrowList = new HashSet<Area<Integer>>();	/*will erase from orgList*/
		List<Area<Integer>> sparses = new ArrayList<Area<Integer>>();	/*will merge with their neighbor*/
		
		for(Area<Integer> area: orgList) 
			if(afilter.isNarrow(area, SplitParametersGraph.value("AMS"), SplitParametersGraph.ratio("AMN"))) {
				sparses.add(area);
				narrowList.add(area);
				result = true;
			}

		if(_DEBUG_5) {
			System.out.println("[DEBUG-5]Before @filterNarrowByList() -- narrowList Size : " + narrowList.size());
			System.out.println("[DEBUG-5]Before @filterNarrowByList() -- orgList Size : " + orgList.size());
			System.out.println("[DEBUG-5]Before @filterNarrowByList() -- sparseList Size : " + sparses.size());	
		}
		orgList.removeAll(narrowList);
		MergeSparses<Integer> ma = new MergeSparses<Integer>();
		ma.mergeNarrow(new ArrayList<Area<Integer>>(orgList), sparses);
		if(_DEBUG_5) {
			System.out.println("[DEBUG-5]After @filterNarrowByList()  -- orgList Size : " + orgList.size());
			System.out.println("[DEBUG-5]After @filterNarrowByList()  -- sparseList Size : " + sparses.size());		
		}
		orgList.addAll(sparses);
		return result;
	}
	
	/**
	 * Filter marked areas by the mark approach setting.
	 * 
	 * @param afilter
	 * @param orgList
	 * @return
	 */
	protected boolean filterMark(AreaSorter<Integer> afilter, Set<Area<Integer>> orgList) {
		boolean result = false;
		
		// Only 2 (merge) and 4 (drop) are handled; any other value leaves the set unchanged and
		// returns false.
		switch(_APPROACH_MARK) {
			case 2: result = this.filterMarkAsMerge(afilter, orgList);break;
			case 4: result = this.filterMarkAsDrop(afilter, orgList);break;
		}
		
		return result;
	}
	
	/**
	 * Split marked areas into pieces and merge them with the remaining areas.
	 */
	private boolean filterMarkAsMerge(AreaSorter<Integer> afilter, Set<Area<Integer>> orgList) {
		
		boolean result = false;
		if(_DEBUG_5) System.out.println("[DEBUG-5]Before @filterMarkAsMerge() -- orgList Size : " + orgList.size());
		Set<Area<Integer>> markList = new HashSet<Area<Integer>>();	//will erase from orgList
		List<Area<Integer>> sparses = new ArrayList<Area<Integer>>();	//will add to each neighbor...
		for(Area<Integer> area: orgList) {
			if(afilter.isMark(area)) {
				// The marked area is split and then flagged visited -1. Pieces that pass the
				// continuity check are kept whole; the others are split again and flagged the same
				// way.
				List<Area<Integer>> pieces = area.splitArea(0, 1);
				area.setVisited(-1);
				for(Area<Integer> piece : pieces) {
					if(piece.assertAreaContinuity(3)) {
						if(_DEBUG_5) System.out.println("[DEBUG-5]Sparse Continuted @filterMarkAsMerge() -- orgList Size : " + orgList.size());
						sparses.add(piece);
					}else {
						if(_DEBUG_5) System.out.println("[DEBUG-5]Sparse not Continuted @filterMarkAsMerge() -- orgList Size : " + orgList.size());
						sparses.addAll(piece.splitArea(0, 2));
						piece.setVisited(-1);					
					}
				}
	
				markList.add(area);
				result = true;
			}
		}
		if(_DEBUG_1) System.out.println("[DEBUG-1]Before filter...@filterMark() # " + orgList.size() + " -- sparseList # " + sparses.size() + " : markList # " + markList.size());
		if(_DEBUG_5) System.out.println("[DEBUG-5]Before @filterMarkAsMerge() -- orgList Node Size : " + afilter.assertSizeSummary(orgList));
		// Marked areas are removed before merging, so pieces are merged only into unmarked areas.
		orgList.removeAll(markList);
		MergeSparses<Integer> ma = new MergeSparses<Integer>();
		ma.mergeMark(new ArrayList<Area<Integer>>(orgList), sparses);
		if(_DEBUG_1) System.out.println("[DEBUG-1]After  filter...@filterMark() # " + orgList.size() + " -- sparseList # " + sparses.size());
		orgList.addAll(sparses);
		return result;
	}
	
	/**
	 * Drop marked areas from the set.
	 * 
	 * @param afilter
	 * @param orgList
	 * @return
	 */
	private boolean filterMarkAsDrop(AreaSorter<Integer> afilter, Set<Area<Integer>> orgList) {
		boolean result = false;
		Set<Area<Integer>> markList = new HashSet<Area<Integer>>();	//will erase from orgList
		for(Area<Integer> area: orgList) 
			if(afilter.isMark(area)) {
				markList.add(area);
				result = true;
			}
		// In drop mode marked areas are removed with no replacement, so their nodes belong to no
		// area in the result.
		orgList.removeAll(markList);
		return result;
	}	
}
