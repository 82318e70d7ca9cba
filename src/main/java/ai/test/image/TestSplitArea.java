/*
 * Checks area splitting on one image by dumping three 0/1 grids to text files. main recognises the
 * areas of ./t.jpg, takes the first one and marks its inner edge (p1.txt), the node lists returned
 * as NarrowCalc narrows (p2.txt) and the pixels of the parts made by SplitArea.split (p3.txt).
 * recognize feeds gray intensities, gradients and marks into an ImageRecognizer and returns the
 * combined front areas.
 */
package ai.test.image;

import ai.calc.graph.NarrowCalc;
import ai.calc.graph.SplitArea;
import ai.graph.Area;
import ai.graph.Node;
import ai.graph.Tuple;
import ai.grid.image.ImageRecognizer;
import ai.utils.ShapeUtils;
import ai.utils.image.ImageArrayUtils;
import ai.utils.test.GridFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestSplitArea {
	public static void main(String args[]){
		String inPath = "./t.jpg";
    	ImageArrayUtils itau = new ImageArrayUtils( inPath );
    	// Three zero grids the size of the image, indexed [y][x], one for each dumped view.
    	int gridTemp[][] = new int[ itau.getImageHeight() ][ itau.getImageWidth()];
    	int gridTemp2[][] = new int[ itau.getImageHeight() ][ itau.getImageWidth()];
    	int gridTemp3[][] = new int[ itau.getImageHeight() ][ itau.getImageWidth()];
    	List<Area<Integer>> areas = recognize(inPath);
		// Needs at least one recognised area, or get(0) throws.
		Area<Integer> area=areas.get(0);
    	
		NarrowCalc nc=new NarrowCalc();
		// Both calls use the same value, 10.0, so the narrows marked in p2 can be compared with
		// the parts produced by split.
		Map<List<Node<Integer>>,List<Set<Tuple<Integer>>>>map=nc.getNarrows(area, 10.0);
		List<Set<Node<Integer>>> subSplitted = SplitArea.split(area, 10.0);
		List<Area<Integer>> splited = new ArrayList<Area<Integer>>();
		// Each split node set is wrapped as an Area so its pixels can be read through getChilds
		// like any other area.
		for(Set<Node<Integer>> children:subSplitted){
			splited.add(GridFactory.createArea(children));
		}
		for(Node<Integer> node : area.getInnerEdge().getEdges()){
			gridTemp[node.getAbsolute_y()][node.getAbsolute_x()]=1;
		}
		for(Map.Entry<List<Node<Integer>>,List<Set<Tuple<Integer>>>> entry : map.entrySet()){
			for(Node<Integer> node : entry.getKey()){
				gridTemp2[node.getAbsolute_y()][node.getAbsolute_x()]=1;
			}
		
		}	
		for(Area<Integer> splitPart:splited){
			for(Node<Integer> node:splitPart.getChilds())
				gridTemp3[node.getAbsolute_y()][node.getAbsolute_x()]=1;

		}
		// Each write has its own try, so a failure on one file is printed and the other files are
		// still written.
		try {
				ShapeUtils.write("p1.txt",gridTemp);
		} catch (IOException e) {
				e.printStackTrace();
		}
		try {
				ShapeUtils.write("p2.txt",gridTemp2);
		} catch (IOException e) {
				e.printStackTrace();
		}
		try {
				ShapeUtils.write("p3.txt",gridTemp3);
		} catch (IOException e) {
				e.printStackTrace();
		}
		
	}
	public static List<Area<Integer>> recognize(String imgFile){
		ImageArrayUtils itau = new ImageArrayUtils(imgFile);
		Integer[][] imageIntensities = itau.getImageIntensities(ImageArrayUtils._GRAY);
		Integer[][] imageGradients = itau.getImageGradients(ImageArrayUtils._GRAY);
		Integer[][] imageMarks = itau.getImageMarks(ImageArrayUtils._GRAY);
		// The recognizer needs intensities, gradients and marks all taken from the same gray
		// image, so they line up pixel for pixel.
		ImageRecognizer imgR = new ImageRecognizer( imageIntensities)
				.setGradients(imageGradients)
				.setMarks(imageMarks);
		return imgR.comexAreas(imgR.getFrontAreas());
	}
	
}
