/*
 * Turns an image file into region data. recognize reads the intensity, gradient and mark matrices
 * for one channel and lets the recognizer find and combine front areas. It then filters one copy
 * of that list into the foreground result and another copy into the background result, and adds
 * the image size and the X/Y shift. process calls recognize and converts each area's inner edge
 * nodes into shifted (x, y, type) tuples plus a diagnosis string. monitor does the same for the
 * recognizer's interim area lists, which recognize stores under the file path when monitoring is
 * on. The print methods write debug images and console output, and loadParameters fills the shared
 * parameter matrix from a text file.
 */
package ai.service.imp;

import ai.assertion.image.ImageAssertor;
import ai.bp.matrix.ParametersMatrix;
import ai.bp.utils.SplitParametersGraph;
import ai.calc.select.AreaHistogram;
import ai.calc.select.Segement;
import ai.calc.select.Similarity;
import ai.filter.ConvolveFilter;
import ai.filter.fuzzy.GaussianFilter;
import ai.filter.image.ImageFilter;
import ai.graph.Area;
import ai.graph.Node;
import ai.graph.Tuple;
import ai.grid.Cell;
import ai.grid.image.ImageRecognizer;
import ai.sniffer.Monitorable;
import ai.utils.AiGlobal;
import ai.utils.FileUtils;
import ai.utils.image.ImageArrayUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**图片区域识别与处理类。
 * 由像素强度、强度梯度和标记矩阵划分图片区域，
 * 并输出前景与背景区域的边界像素点元组信息。
 */
public class ImageProcess extends Monitorable {

	
	/**
	 * Debug switches, each gating a console print or a debug image dump below; only _DEBUG_1 is
	 * turned on, by the static block.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;

	static {
		// With this on, recognize prints the ratio from printOverlap on every call.
		_DEBUG_1 = true;
	}
	
	/**
	 * Recognizes on the gray channel.
	 */
	public static Map<String, Object> recognize(String imgFile) {
		return recognize(imgFile, ImageArrayUtils._GRAY);
	}
				
	/**
	 * Result keys are H and W for image size, X and Y for the shift that collectTuples adds to
	 * every coordinate, and AREAS and BACKGROUND_AREAS when the filter returns a list.
	 */
	public static Map<String, Object> recognize(String imgFile, int channel) {
		Map<String, Object> result = new HashMap<String, Object>();

		ImageArrayUtils itau = new ImageArrayUtils(imgFile);
		
		Integer[][] imageIntensities = itau.getImageIntensities(channel);
		
		Integer[][] imageGradients = itau.getImageGradients(channel);
		Integer[][] imageMarks = itau.getImageMarks(channel);
		
		int bgRows = imageIntensities.length;
		// Row and column counts come from the intensity matrix, so it must have at least one row;
		// they bound both filter calls below.
		int bgCols = imageIntensities[0].length;
		
		if (_DEBUG_2) {
			printMarkAreas(imgFile, imageMarks);
		}

		// Gradients and marks are attached to the recognizer before getFrontAreas runs the area
		// search.
		ImageRecognizer imgR = new ImageRecognizer(imageIntensities)
				.setGradients(imageGradients).setMarks(imageMarks);

		// _DEBUG_M and addMonitor come from Monitorable; monitor reads this pair back through
		// ImageMonitor index constants, so the order itau, imgR must match them.
		if( _DEBUG_M ) {
			addMonitor(imgFile, new Object[]{itau, imgR});
		}

		List<Area<Integer>> originalAreas = null;
		List<Area<Integer>> originalBGAreas = null;
		
		List<Area<Integer>> finalAreas = null;
		List<Area<Integer>> finalBGAreas = null;
		
		List<Area<Integer>> frontAreaList = imgR.getFrontAreas();
		originalAreas = imgR.comexAreas(frontAreaList);
		// Each filter call gets its own list copy, so the two calls do not share one list object,
		// though the Area objects inside are still shared.
		originalBGAreas = new ArrayList<Area<Integer>>(originalAreas);
		
		// The same combined areas are filtered twice: with the _RED flag for the foreground result
		// and with the _BLUE flag for the background result.
		finalAreas = ImageFilter.filterAreas(originalAreas, bgRows, bgCols, _RED);
		finalBGAreas = ImageFilter.filterAreas(originalBGAreas, bgRows, bgCols, _BLUE);
		
		if( _DEBUG_5 ) {
			printBackAreas(imgR, imgFile, imageIntensities);
		}
		
		// The shift is read after the area search; collectTuples adds it to every edge coordinate.
		int shiftY = itau.getShiftHeight();
		int shiftX = itau.getShiftWidth();

		result.put("H", itau.getImageHeight());
		result.put("W", itau.getImageWidth());
		result.put("X", shiftX);
		result.put("Y", shiftY);
		
		if( null != finalAreas ) 
			result.put("AREAS", finalAreas);
		if( null != finalBGAreas )
			result.put("BACKGROUND_AREAS", finalBGAreas);
		
		if( _DEBUG_1 ) {
			printOverlap(finalAreas, (Integer)result.get("H"), (Integer)result.get("W"));
		}
		
		return result;
	}

	public static Map<String, Object> process( String imgFile ){
		return process( imgFile, ImageArrayUtils._GRAY);
	}
	
	/**
	 * Monitoring state for this file is cleared before recognition and again at the end, so
	 * monitor can only find this file's recognizer while process is still running or after
	 * recognize was called on its own.
	 */
	public static Map<String, Object> process( String imgFile, int channel){
		if( _DEBUG_M ) {
			removeMonitor(imgFile);
		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		// The diagnosis stays at the unknown value unless AREAS is present.
		String resultDiagnoseStr = ImageDiagnoser.unknown();
		
		final Map<String, Object> recgResults = recognize( imgFile, channel );
		List<Area<Integer>> finalAreas = (List<Area<Integer>>)recgResults.get("AREAS");
		List<Area<Integer>> finalBGAreas = (List<Area<Integer>>)recgResults.get("BACKGROUND_AREAS");
		
		final int finalWidth = (Integer)recgResults.get("W");
		final int finalHeight = (Integer)recgResults.get("H");
		
		if( _DEBUG_2 ) {
			printFrontAreas(finalAreas, imgFile, finalHeight, finalWidth, channel);
		}

		if( _DEBUG_3 ) {
			printNeighborAreas(finalAreas, imgFile, finalHeight, finalWidth);
		}

		if( _DEBUG_4 ) {
			printInnerEdges(imgFile, finalAreas, finalBGAreas, channel);
		}
		
		// 用来保留tuples详细信息
		List<Set<Tuple<Integer>>> finalTuples = null;
		List<Set<Tuple<Integer>>> finalBGTuples = null;
		
		// The pixel count is built in a long so that large images do not overflow int: 50000 ×
		// 50000 = 2,500,000,000, which is above Integer.MAX_VALUE.
		long totalSize = finalWidth;
		totalSize *= finalHeight;
		
		if( null != finalAreas ){
			// Foreground tuples are not size-filtered, so each set holds the edge points of one
			// area, in list order.
			finalTuples = collectTuples( recgResults, finalAreas, totalSize );
			resultDiagnoseStr = ImageDiagnoser.cityDiagnose( finalAreas );
		}
		if( null != finalBGAreas ){
			finalBGTuples = collectTuples( recgResults, finalBGAreas, totalSize );
		}
		
		if( null != finalTuples ) 
			result.put("TUPLES", finalTuples);
		// Background tuples are returned under INTEREST_TUPLES, and a key is left out when its
		// list was never built.
		if( null != finalBGTuples )		
			result.put("INTEREST_TUPLES", finalBGTuples);
			
		result.put("DIAGNOSE", resultDiagnoseStr);
		
		if( _DEBUG_M ) {
			removeMonitor(imgFile);
		}

		return result;
	}
	
	/**
	 * Returns an empty map when no monitor entry exists for the file or either stored object is
	 * null; otherwise INTERIM_TUPLES holds one tuple list per non-null interim area list, in
	 * order.
	 */
	public static Map<String, Object> monitor( String imgFile ){
		Map<String, Object> result = new HashMap<String, Object>();
		Object[] targets = getMonitor( imgFile );
		if( targets == null ) return result;
		
		ImageRecognizer imgR = (ImageRecognizer)targets[ImageMonitor.IMAGE_RECOGNIZER];
		ImageArrayUtils itau = (ImageArrayUtils)targets[ImageMonitor.IMAGE_ARRAY_UTIL];
		
		if( imgR == null || itau == null ) return result;
		
		List<List<Area<Integer>>> interimAreasList = imgR.getInterimAreas();
		int shiftY = itau.getShiftHeight();
		int shiftX = itau.getShiftWidth();
		long totalSize = itau.getImageHeight();
		totalSize *= itau.getImageWidth();
		
		if( _DEBUG_5 ){
			System.out.println("[DEBUG-5]ImageRecognizer:" +
			imgR + " - ImageArrayUtils:" + itau +
			" - ShiftX:" + shiftX + " - ShiftY:" + shiftY);				
		}

		List<Set<Tuple<Integer>>> interimTuples = null;
		List<List<Set<Tuple<Integer>>>> interimTuplesList = new ArrayList<List<Set<Tuple<Integer>>>>();
		int len = interimAreasList.size();
		for(int i=0;i<len;i++){
			List<Area<Integer>> interimAreas = interimAreasList.get(i);
			if( interimAreas != null ){
				// Unlike in process, interim areas are filtered by size, so the tuple sets no
				// longer line up one-to-one with the areas.
				interimTuples = collectTuples(shiftX, shiftY, interimAreas, true, totalSize);
				if( _DEBUG_5 ){
					int glen = interimAreas.get(0).getLevels();
					System.out.println("[DEBUG-5]Level#:" +
					glen + " - Areas#:" +
					interimAreas.size());
				}
				interimTuplesList.add(interimTuples);
			}else{
				continue;
			}
		}
		
		result.put("INTERIM_TUPLES", interimTuplesList);
		
		return result;	
	}

	/**
	 * 收集各区域内边界点的元组信息
	 * @param recgResults
	 * @param finalAreas
	 * @param size 页面的像素大小
	 * @return
	 */
	public static List<Set<Tuple<Integer>>> collectTuples(
			final Map<String, Object> recgResults, 
			List<Area<Integer>> finalAreas, 
			long size){
		// The shift is read from the X and Y entries written by recognize, so recgResults must
		// come from recognize; a null or empty area list returns an empty list before those
		// entries are read.
		List<Set<Tuple<Integer>>> resultTuple = new ArrayList<Set<Tuple<Integer>>>();

		if( null == finalAreas || finalAreas.size() <= 0 ) return resultTuple;
		
		int shiftX = ((Integer)recgResults.get("X")).intValue();
		int shiftY = ((Integer)recgResults.get("Y")).intValue();
		
		resultTuple = collectTuples(shiftX, shiftY, finalAreas, false, size);
		
		return resultTuple;
	}

	/**
	 * Maps each area to the set of its inner edge nodes as tuples (absolute x + shiftX, absolute y
	 * + shiftY, node value); with shift (3, 2), a node at (10, 4) becomes (13, 6). When filter is
	 * set, an area is skipped if its size is below Cell.getTreshold for its level and the page
	 * size.
	 */
	public static List<Set<Tuple<Integer>>> collectTuples(
			final int shiftX, 
			final int shiftY, 
			List<Area<Integer>> finalAreas, 
			boolean filter, 
			long size){
		List<Set<Tuple<Integer>>> resultTuple = new ArrayList<Set<Tuple<Integer>>>();

		if( null == finalAreas || finalAreas.size() <= 0 ) return resultTuple;
		
		int len = finalAreas.size();
		for( int k=0; k<len; k++ ){
			// len is fixed before the loop, so this check skips indices past the current size
			// instead of calling get out of range.
			if( !(k < finalAreas.size()) ){
				// 防止列表在遍历中变短
				continue;
			}
			Area<Integer> area = finalAreas.get(k);
			if( filter){
				int level = area.getLevels();
				int treshold = Cell.getTreshold(level, size);
				// 过滤掉小面积的区域
				if( area.size() < treshold ) continue;
			}
			Set<Node<Integer>> nodes = area.getInnerEdge()
					.getEdges();
			Set<Tuple<Integer>> mySet = new HashSet<Tuple<Integer>>();
			for (Node<Integer> node : nodes) {

				int _x = node.getAbsolute_x();
				int _y = node.getAbsolute_y();
				// The node value must be an Integer, and it becomes the tuple's type.
				int type = (Integer) node.getData().getValue();

				_x += shiftX;
				_y += shiftY;

				Tuple<Integer> tuple = new Tuple<Integer>(_x, _y, type);
				mySet.add(tuple);
			}
			resultTuple.add(mySet);
			
			if( _DEBUG_5 ){
				int tlen = mySet.size();
				System.out.println("[DEBUG-5]Tuple Size#:" + tlen +
				" - Area Size#:" + area.size());
			}

		}
		return resultTuple;
	}
	
	
	/**
	 * Merges areas that are neighbors and alike in both texture and color. Texture comes from the
	 * gradient direction of a Gaussian-smoothed copy of the image, color from each area's
	 * histogram, each with 25 bins.
	 */
	private static List<Area<Integer>> mergePostProcess(Integer[][] imageIntensities, List<Area<Integer>> finalAreas){
		ConvolveFilter cf = new ConvolveFilter();
		GaussianFilter gf = new GaussianFilter(5, 1.0D);
		double[] kernel = gf.gaussianKernel();
		// Unboxes the Integer matrix into an int matrix for conv2.
		int[][] img = new int[imageIntensities.length][imageIntensities[0].length];
		for (int i = 0; i < imageIntensities.length; i++) {
			for (int j = 0; j < imageIntensities[i].length; j++) {
				img[i][j] = imageIntensities[i][j];
			}
		}
		int width = img[0].length;
		// Smooths with the 5-tap, sigma 1.0 Gaussian kernel passed for both directions; the result
		// is a flat array read with the row width.
		double[] tmp = cf.conv2(img, kernel, kernel, 1);
		// x and y each pair a [1, 0, -1] central difference with a [1, 1, 1] box sum in the other
		// direction, so each holds the intensity change along one axis.
		double[] x = cf.conv2(tmp, width, new double[] { 1.0D, 1.0D, 1.0D },
				new double[] { 1.0D, 0.0D, -1.0D }, 1);
		double[] y = cf.conv2(tmp, width, new double[] { 1.0D, 0.0D, -1.0D },
				new double[] { 1.0D, 1.0D, 1.0D }, 1);

		double[] theta = new double[tmp.length];
		for (int i = 0; i < y.length; i++) {
			// atan2 gives the gradient angle in radians from -π to π; for y = 1 and x = 1 it is
			// π/4.
			theta[i] = Math.atan2(y[i], x[i]);
		}
		
		double[][] txtHist = AreaHistogram.getTextureHist(theta, width, finalAreas, 25);
		double[][] txtsim = Similarity.colorSimMat(txtHist);
		
		double[][] colorHist = AreaHistogram.getColorHist(finalAreas, 25);
		double[][] colorsim = Similarity.colorSimMat(colorHist);
		
		int N = finalAreas.size();
		int[][] colorValidMat = new int[N][N];
		int[][] txtValidMat = new int[N][N];
		for (int i = 0; i < N; i++) {
			if( _DEBUG_2 )
			System.out.print(i+":");
			// Only the upper triangle, diagonal included, is filled, so each pair is tested once
			// with i ≤ j.
			for (int j = i ; j < N; j++) {
				if( _DEBUG_2 )
				System.out.print(j+"->"+txtsim[i][j]+",");
				// Texture counts as alike above 0.85 and color above 0.6, both as strict
				// comparisons.
				if (txtsim[i][j] > 0.85D)
					txtValidMat[i][j] = 1;
			}
			if( _DEBUG_2 )
			System.out.println();
		}
		
		for (int i = 0; i < N; i++) {
			if( _DEBUG_2 )
			System.out.print(i+":");
			for (int j = i ; j < N; j++) {
				if( _DEBUG_2 )
				System.out.print(j+"->"+colorsim[i][j]+",");
				if (colorsim[i][j] > 0.6D)
					colorValidMat[i][j] = 1;
			}
			if( _DEBUG_2 )
			System.out.println();
		}
		
		int[][] neigborMat = Segement.neighborMask(finalAreas);
		
		// A pair is grouped only when the neighbor, texture and color masks are all 1.
		int[][] group = Segement.matBinaryAnd(neigborMat,
				Segement.matBinaryAnd(txtValidMat, colorValidMat));
		
		Set<Set<Area<Integer>>> merge = new HashSet<Set<Area<Integer>>>();

		Set<Area<Integer>> remove = new HashSet<Area<Integer>>();
		for (int i = 0; i < group.length; i++) {
			for (int j = 0; j < group[i].length; j++) {
				if (group[i][j] == 1) {
					Area<Integer> a1 = finalAreas.get(i);
					Area<Integer> a2 = finalAreas.get(j);
					boolean existGroup = false;
					// A pair joins the first group that already holds either area, or else starts
					// a new one; pairs (0, 1) then (1, 2) give one group {0, 1, 2}.
					for (Set<Area<Integer>> set : merge) {
						if ((set.contains(a1)) || (set.contains(a2))) {
							set.add(a1);
							set.add(a2);
							existGroup = true;
							break;
						}
					}
					if (!existGroup) {
						Set<Area<Integer>> newGoup = new HashSet<Area<Integer>>();
						newGoup.add(a1);
						newGoup.add(a2);
						merge.add(newGoup);
					}
					// Every area in any pair leaves the pass-through set and can come back only
					// through its group.
					remove.add(a1);
					remove.add(a2);
				}
			}
		}

		Set<Area<Integer>> unioned = new HashSet<Area<Integer>>();
		unioned.addAll(finalAreas);
		unioned.removeAll(remove);
		if (!merge.isEmpty()) {
			for (Set<Area<Integer>> g : merge) {

				if ((g != null) && (g.isEmpty()))
					continue;
				// The first area the set iterator yields becomes the seed, and other members merge
				// into it only when isNeighborPossible allows. Only the seed is added back, so
				// members that fail that test are not in the result.
				Area<Integer> newArea = g.iterator().next();
				for (Area<Integer> a : g) {
					if (newArea.isNeighborPossible(a))
						newArea.mergeArea(a);
				}
				unioned.add(newArea);
			}
		}
		
		// The list is built from a HashSet, so its order need not match the input order.
		finalAreas = new ArrayList<Area<Integer>>(unioned);
		
		return finalAreas;
	}
	
	
	
	/**
	 * Writes into the parts subfolder.
	 */
	protected static void printFrontAreas( List<Area<Integer>> areas , String imgFile, int height, int width) {
		printFrontAreas(areas, imgFile, height, width, "parts");
	}

	/**
	 * Picks the subfolder from the channel: red, green or blue for the matching constant, and
	 * parts for any other channel, including gray.
	 */
	protected static void printFrontAreas( List<Area<Integer>> areas , String imgFile, int height, int width, int channel) {
		if( channel == ImageArrayUtils._R ){
			printFrontAreas(areas, imgFile, height, width, "red");
		}else if( channel == ImageArrayUtils._G ){
			printFrontAreas(areas, imgFile, height, width, "green");
		}else if( channel == ImageArrayUtils._B ){
			printFrontAreas(areas, imgFile, height, width, "blue");
		}else{
			printFrontAreas(areas, imgFile, height, width, "parts");			
		}
	}

	
	/**在控制台显示前景色区域的属性，像素分布，同时将其生成RBG图片，位图文件*/
	protected static void printFrontAreas( List<Area<Integer>> areas, String imgFile, int height, int width, String dirSuffix) {

		if( null == areas || areas.isEmpty() ) return;
		
		File tmpFile = new File(imgFile);

		// The image name is the file name up to its first dot, so a.b.jpg gives a; a name with no
		// dot makes substring throw.
		String imgName = tmpFile.getName().substring(0,
				tmpFile.getName().indexOf("."));

		String imgBaseDir = outDir + "/" + imgName;
		String imgDir = imgBaseDir + "/" + dirSuffix;
		
		FileUtils.mkdir(imgBaseDir);		
		// The base folder is created and the channel folder removed before the numbered area
		// images, starting at 1, are written into it.
		FileUtils.deleteDirectory(imgDir);

		int index = 1;
		for (Area<Integer> area : areas) {
			if (_DEBUG_5) {
				area.print("#" + index + " Size: " + area.size() + " Rows: "
						+ area.getRows() + " " + "Cols: " + area.getCols(),
						"ImageProcess->process()");

			}

			ImageAssertor.printFrontAreas(area, imgFile, height, width,
					String.valueOf(index++), dirSuffix);

		}
		
		// The tag of a new SplitParametersGraph's parameters is written beside the images,
		// recording which settings produced them.
		SplitParametersGraph eg = new SplitParametersGraph();
		String egDir = eg.stringParamsTag();
		// 写入参数标记
		ImageAssertor.writeParams(imgFile, dirSuffix, egDir);

	}

	/**在控制台显示最大邻域的属性，同时将其生成RBG图片，位图文件*/
	protected static void printNeighborAreas( List<Area<Integer>> areas, String imgFile,
			int height, int width) {
		
		// Images are numbered from 1 in list order, as in printFrontAreas.
		if( null == areas || areas.isEmpty() ) return;

		int index = 1;
		for (Area<Integer> area : areas) {

			ImageAssertor.printNeighborAreas(area, imgFile, height, width,
					index++);

		}
	}

	/**在控制台显示背景色区域的属性，像素分布，同时将其生成RBG图片，位图文件*/
	protected static void printBackAreas(ImageRecognizer imgR,
			String imgFile, Integer[][] imageIntensities) {
		ImageAssertor.printBackAreas(imgR, imgFile, imageIntensities);
	}

	/**在控制台显示标记的属性，像素分布，同时将其生成RBG图片，位图文件*/
	protected static void printMarkAreas(String imgFile,
			Integer[][] imageMarks) {
		ImageAssertor.printMarkAreas(imgFile, imageMarks);
	}

	/**将边缘索引信息的属性打印到控制台上，同时将其生成RBG图片，位图文件*/
	protected static void printInnerEdges(String imgFile,
			List<Area<Integer>> areas, List<Area<Integer>> bgAreas, int channel) {

		if( null == areas || areas.isEmpty() ) return;

		// Each area asserts its edges under a 1-based index, then one combined picture of
		// foreground and background edges is written to <name>_edges/<name>_edges.jpg.
		int index = 1;
		for (Area<Integer> area : areas) {

			area.assertAreas( String.valueOf(index++) );

		}

		File tmpFile = new File(imgFile);

		String imgName = tmpFile.getName().substring(0,
				tmpFile.getName().indexOf("."));

		String imgDir = outDir + "/" + imgName + "_edges";
		FileUtils.mkdir(imgDir);

		String inPath = imgFile;
		String outPath = imgDir + "/" + imgName + "_edges.jpg";
		ImageAssertor.drawInnerEdgeAndArea(inPath, outPath, areas, bgAreas, channel);

	}

	/**重叠页面的计算*/
	protected static void printOverlap(List<Area<Integer>> areas,
			int height, int width) {
		
		// Prints the value returned by assertParts, labeled as the ratio of final area to height ×
		// width.
		System.out
				.println("[Asserting] The ratio of finalArea to total area: " +
						ImageAssertor.assertParts(areas, height, width));
		
		if( _DEBUG_2 ){
			String overlap = " overlap";
			// The message reads no overlap when assertOverlap returns true, and overlap otherwise.
			if( ImageAssertor.assertOverlap(areas) )
				overlap = " no" + overlap;
			System.out.println("[Asserting] The final areas have" +
						overlap);				
		}
					
	}
	
	/**
	 * Each line is split on '_': the first piece is the key, and the second, minus its first and
	 * last characters, is the value, so AMS_[1, 2] stores AMS → "1, 2". A line with no '_' throws
	 * out of the method; read errors are printed and whatever was read is still applied.
	 */
	public static void loadParameters( String paramFilePath ) {
		ParametersMatrix pm = new SplitParametersGraph().getParamsMatrix();
		Map<String, String> map = new HashMap<String,String>();
		String line = "";
		try {  
			BufferedReader reader = new BufferedReader(new FileReader(paramFilePath));
			while ((line = reader.readLine())!= null) {
				String[] strs = line.split("_");
				map.put(strs[0], strs[1].substring(1, strs[1].length()-1));
				System.out.println(strs[0] + ", " + strs[1].substring(1, strs[1].length()-1));
	        }  
			reader.close();
		}catch(NumberFormatException|IOException e){
			e.printStackTrace();
		}
		initParameters(pm, map);
	}
	
	/**
	 * Fills rows 0 to 16 of the matrix, one key per row; all 17 keys must be in the map, since a
	 * null value fails in setParameters.
	 */
	private static void initParameters(ParametersMatrix pm, Map<String, String> map) {
		setParameters(pm,0,map.get("AMS"));
		setParameters(pm,1,map.get("AGD"));
		setParameters(pm,2,map.get("EGD"));
		setParameters(pm,3,map.get("NGD"));
		setParameters(pm,4,map.get("NGT"));
		setParameters(pm,5,map.get("EMR"));
		setParameters(pm,6,map.get("ERD"));
		setParameters(pm,7,map.get("AMN"));
		setParameters(pm,8,map.get("NRD"));
		setParameters(pm,9,map.get("ASI"));
		setParameters(pm,10,map.get("ASE"));
		setParameters(pm,11,map.get("EMS"));
		setParameters(pm,12,map.get("EDD"));
		setParameters(pm,13,map.get("NDD"));
		setParameters(pm,14,map.get("AXS"));
		setParameters(pm,15,map.get("EGT"));
		setParameters(pm,16,map.get("ACT"));
	}
	
	/**
	 * Splits on ", " exactly and parses each piece as an int into consecutive columns from 0; "1,
	 * 2" sets columns 0 and 1, while "1,2" fails in parseInt.
	 */
	private static void setParameters(ParametersMatrix pm, int row, String parameterString){
		String[] paras  = parameterString.split(", ");
		for (int i = 0; i < paras.length; i++) {
			pm.setParameter(row, i, Integer.parseInt(paras[i]));
		}
	}
	
	/**
	 * Root folder for the debug images written above.
	 */
	private static String outDir = AiGlobal.AI_DIRS[1];
	
	/**
	 * Flags passed to filterAreas to choose foreground or background filtering.
	 */
	private static int _RED = 0;
	private static int _BLUE = 1;
	
}
