/*
 * Finds the foreground areas of an image and reports on them. recognize filters the image, takes
 * gray intensities and gradients, and has an ImageRecognizer build the final areas. process turns
 * each area's envelope edge into shifted tuples and adds a diagnosis string. trainingParameters
 * repeats recognition for each parameter set that a SplitParametersGraph yields. The static egDir
 * and totalCount are shared state: training sets them, and printFrontAreas uses them to name
 * output folders and parameter files. The debug flags choose which area images are written.
 */
package ai.service.imp;

import ai.bp.utils.SplitParametersGraph;
import ai.filter.PictureFilter;
import ai.graph.Area;
import ai.graph.Node;
import ai.graph.Tuple;
import ai.grid.common.AreaEdge;
import ai.grid.image.ImageRecognizer;
import ai.grid.impl.AreaImpl;
import ai.learning.MatrixLearner;
import ai.utils.AiGlobal;
import ai.utils.image.ImageArrayUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SaferProcess implements MatrixLearner {
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	/**
	 * Starts at 1 and goes up once per image in trainingParameters. It suffixes output folder
	 * names and is the training return value.
	 */
	private static int totalCount = 1;
	private static boolean _APPROACH_BATCH_MODEL = true;
	private static String egDir = "";
	private static String inDir = "C:/Test";
	private static String outDir = AiGlobal.AI_DIRS[1];
	private static String[] dirs = new String[]
			{
				"/sample/testgB.jpg",
				"/sample/testgC.jpg",
				"/sample/testgD.jpg",
				"/sample/testgE.jpg",
				};
	static{
		// Turning _DEBUG_1 on here makes process and trainingParameters write one image per area.
		_DEBUG_1 = true;
	}
	public static Map<String, Object> recognize(String imgFile){

		Map<String, Object> result = new HashMap<String, Object>();

		// Filter the image before recognizing.
		PictureFilter pf = new PictureFilter();
		// The blank buffer takes the source image's width and height and receives the filtered
		// copy.
		BufferedImage buffer = new BufferedImage(
				ImageArrayUtils.readImage(imgFile).getWidth(), 
				ImageArrayUtils.readImage(imgFile).getHeight(),
				BufferedImage.TYPE_3BYTE_BGR);
		BufferedImage img = pf.filter(
				ImageArrayUtils.readImage(imgFile),
				buffer
				);

		ImageArrayUtils imageUtils = new ImageArrayUtils(img);
		Integer[][] imageIntensities = imageUtils.getImageIntensities(
				ImageArrayUtils._GRAY);
		
		Integer[][] imageGradients = imageUtils.getImageGradients(
				ImageArrayUtils._GRAY);

		// The recognizer is built from the gray intensities and given the gradients. Its front
		// areas then pass through comexAreas to give the final list.
		ImageRecognizer imgR = new ImageRecognizer(imageIntensities)
	            .setGradients(imageGradients);
        // Recg front areas from background areas;
        List<Area<Integer>> finalAreas = imgR.comexAreas(
        		imgR.getFrontAreas()
        		);

        if(_DEBUG_3) printBackAreas(imgR, imgFile, imageIntensities);
        // The key X holds getShiftHeight and Y holds getShiftWidth. process adds X to each node's
        // absolute x and Y to its absolute y.
        int shiftX = imageUtils.getShiftHeight();
        int shiftY = imageUtils.getShiftWidth();
        
        // Callers read these keys (H, W, X, Y, AREAS) and cast the values back to their types.
        result.put("H", imageUtils.getImageHeight());
        result.put("W", imageUtils.getImageWidth());
        result.put("X", shiftX);
        result.put("Y", shiftY);
        result.put("AREAS", finalAreas);
		return result;

	}
	public static Map<String, Object> process(String imgFile){
		Map<String, Object> result = new HashMap<String, Object>();
		List<Set<Tuple<Integer>>> resultTuple = new ArrayList<Set<Tuple<Integer>>>();
		Map<String, Object> recgResults = recognize(imgFile);
		List<Area<Integer>> finalAreas = (List<Area<Integer>>)recgResults.get("AREAS");
		ImageArrayUtils.readImage(imgFile);
		
		System.out.println(finalAreas.size());
		
		List<Set<Node<Integer>>> sets = new ArrayList<Set<Node<Integer>>>();
		// Each envelope-edge node becomes a Tuple of its shifted coordinates and value. For
		// example, a node at (10,4) with value 7, with X=2 and Y=3, gives (12,7,7). There is one
		// tuple set per area, in area order.
		for (int k = 0, len = finalAreas.size(); k < len; k++) {
			Area<Integer> area = finalAreas.get(k);
			System.out.println("neigharea size is "+((AreaImpl)area).getNeighbors().size());
			AreaEdge<Integer> edge = area.getEnvelopeEdge();
			Set<Node<Integer>> nodes = edge.getEdges();
			area.getInnerEdge().getEdges();
			sets.add(nodes);
			Set<Tuple<Integer>> mySet = new HashSet<Tuple<Integer>>();
			int shiftX = (Integer)recgResults.get("X");
			int shiftY = (Integer)recgResults.get("Y");
			for(Node<Integer> node:nodes){
				int _x = node.getAbsolute_x();
				int _y = node.getAbsolute_y();
				int type = node.getData().getValue();
				_x += shiftX;
				_y += shiftY;
				Tuple<Integer> tuple = new Tuple<Integer>(_x, _y, type);
				mySet.add(tuple);
			}
			resultTuple.add(mySet);
		}
		if(_DEBUG_1) {
			int index = 0;
			int height = (Integer)recgResults.get("H");
			int width = (Integer)recgResults.get("W");

			for(Area<Integer> area:finalAreas){
				printFrontAreas(area, imgFile, height, width,""+index++);
			}
		}
		if(_DEBUG_2){
			int index = 0;
			int height = (Integer)recgResults.get("H");
			int width = (Integer)recgResults.get("W");

			for(Area<Integer> area:finalAreas){
				printNeighborAreas(area, imgFile, height, width,index ++);
			}
			
		}
		
		// The diagnosis works on the areas themselves, not on the shifted tuples.
		String resultDiagnoseStr = SaferDiagnose.diagnose(finalAreas);

		result.put("TUPLES", resultTuple);
		result.put("DIAGNOSE", resultDiagnoseStr);
		return result;
	}
	/**
	 * For each parameter set, its description goes into egDir and every file is recognized. Each
	 * file moves totalCount on, so debug images land in a new folder. resetPM runs after the loop
	 * ends. The returned count is static and keeps growing across calls.
	 */
	@Override
	public int trainingParameters(ArrayList<File> files) {
		int index = 0;
			boolean flag = false;
			SplitParametersGraph paramGraph = new SplitParametersGraph();
			while ((flag = paramGraph.nextPM())) {
				egDir = paramGraph.stringParamsDir();
				for (File file : files) {
					String ImageFile = file.getAbsolutePath();
					if(_DEBUG_1) System.out.println("Current File: " + file.getName() + " with: " + egDir);
					Map<String, Object> recgResults = recognize(ImageFile);
					int height = (Integer)recgResults.get("H");
					int width = (Integer)recgResults.get("W");
					List<Area<Integer>> finalAreas = (List<Area<Integer>>)recgResults.get("AREAS");
					totalCount ++;
					
					if(_DEBUG_1) {
						// index restarts for each file, so part labels begin at 0 in every output
						// folder.
						index = 0;
						for(Area<Integer> area:finalAreas){
							printFrontAreas(area, ImageFile, height, width,""+index++);
						}
					}
					if(_DEBUG_2){
						index = 0;
						for(Area<Integer> area:finalAreas){
							printNeighborAreas(area, ImageFile, height, width,index ++);
						}
					}
					
				}
			}
			paramGraph.resetPM();
		return totalCount;
	}
	
	/**
	 * Writes the area onto a blank image and saves it, together with the
	 * current parameters, under the output directory.
	 * @param area
	 * @param imgFile
	 * @param height
	 * @param width
	 * @param label
	 */
	private static void printFrontAreas(Area<Integer> area
			, String imgFile
			, int height
			, int width
			, String label
			) {
			if(_DEBUG_3) area.print("Size: " + area.size() + " Rows: " + area.getRows() + " Cols: " + area.getCols(), "printFrontAreas()");
			Integer BackColor = 245;
			File tmpFile = new File(imgFile);
			// The name is cut at its first dot, so "a.b.jpg" gives "a". A name with no dot makes
			// indexOf return -1, and substring then throws.
			String imgName = tmpFile.getName().substring(0, tmpFile.getName().indexOf("."));
			// For example, testgB.jpg with totalCount 3 goes to outDir/testgB_3.
			String imgDir = outDir + "/" + imgName + "_" + totalCount;
			File fDir = new File(imgDir);
			if(!fDir.exists()){
				fDir.mkdirs();
			}
			// The file is overwritten (append false) with the current egDir each time an area is
			// printed.
			File paramFile = new File(imgDir + "/" + "params_" + totalCount +".txt");
			try {
				FileWriter fw = new FileWriter(paramFile, false);
				fw.write(egDir+"\n");
				fw.close();
			} catch (IOException e) {
				System.out.println("FileWriter IOException!");
				e.printStackTrace();
			}
			
			// The second eigenvector component picks the background: above 225 gives black (0),
			// otherwise white (255).
			double grey = ((AreaImpl)area).getEigenVector().gets()[1];
			if(grey >225.0) BackColor = 0;
			else
                BackColor = 255;
			// The canvas has height rows and width columns, all filled with the background.
			// writeImagePart then paints the area's pixels over it.
			Integer[][] imgArray = new Integer[height][width];
			for(Integer[] iter:imgArray) Arrays.fill(iter, new Integer(BackColor));
			writeImagePart(area, imgArray);
			ImageArrayUtils.writeImageFromArray(imgDir + "/part_"+ label + ".jpg", "jpg", imgArray);		
	}
	
	private static void printNeighborAreas(
			Area<Integer> orgarea
			, String imgFile
			, int height
			, int width
			, int index
			){
		// Neighbours at level 1 are printed with labels such as "2_0" and "2_1" for area 2.
		List<Area<Integer>> areas = orgarea.getNeighbors(1);
		int subidx = 0;
		for(Area<Integer> area:areas){
			printFrontAreas(area, imgFile, height, width,index + "_" + (subidx++));
		}
	}
	
	private static void printBackAreas(ImageRecognizer imgR
			, String imgFile
			, Integer[][] imageIntensities
			){
		List<Area<Integer>> areas = imgR.getBackAreas();
		// Size comes from the intensity array, so it needs at least one row.
		int height = imageIntensities.length;
		int width = imageIntensities[0].length;
		int index = 0;
		for (Area<Integer> area : areas) {
			Integer[][] imgArray = new Integer[height][width];
			for(Integer[] iter:imgArray) Arrays.fill(iter, new Integer(255));
			writeImagePart(area, imgArray);
			// Files go to a fixed relative folder, numbered from 0, and each call overwrites the
			// earlier ones.
			ImageArrayUtils.writeImageFromArray("data/part/parts-back-"+ (index++) + ".jpg", "jpg", imgArray);		
		}
		
	}
	
	private static void writeImagePart(Area<Integer> area, Integer[][] img){
		// Null nodes or null data are skipped. Each child's row and column must fall inside the
		// canvas, and its value becomes the pixel intensity.
		for (Node<Integer> n:area.getChilds()) {
			if(n != null && n.getData() != null)
				img[n.getData().getRow()][n.getData().getCol()] = n.getData().getValue();
		}
		
	} 
	
}
