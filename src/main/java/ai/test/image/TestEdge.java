/*
 * Prints the recognised area, its inner edge and its edge sequences for debugging, both for two
 * hand-built 0/1 grids and for a real image. dummyTest turns a grid into an Area through
 * DataCreator and prints three same-sized grids: the area pixels, the inner edge pixels and the
 * sequences laid over each other. realTest runs ImageProcess.recognize on a fixed file and prints
 * each area, its inner edge and the node chains of its sequences. toPointsArray and print are the
 * helpers that turn node lists into grids or arrow-joined text.
 */
package ai.test.image;

import ai.graph.Area;
import ai.graph.Node;
import ai.service.imp.ImageProcess;
import ai.utils.ShapeUtils;
import ai.utils.test.DataCreator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TestEdge {
	private static final String imgFile = "D:/Test/sample/rjh/testbG.jpg";
	
	/**
	 * Test masks indexed [row][column], where the row is y and the column is x; a cell holding 1
	 * is part of the shape. a is 8 by 12 and b is 8 by 19.
	 */
	public static int[][] a;
	public static int[][] b;
	
	static {
		a = new int[8][12];
		a[1][4] = 1;
		a[1][6] = 1;
		
		a[2][3] = 1;
		a[2][4] = 1;
		a[2][5] = 1;
		a[2][7] = 1;
		a[2][8] = 1;
		a[2][9] = 1;
		a[2][10] = 1;
		
		a[3][1] = 1;
		a[3][2] = 1;
		a[3][3] = 1;
		a[3][5] = 1;
		a[3][9] = 1;
		a[3][10] = 1;
		
		a[4][1] = 1;
		a[4][3] = 1;
		a[4][4] = 1;
		a[4][5] = 1;
		a[4][6] = 1;
		a[4][7] = 1;
		a[4][8] = 1;
		a[4][9] = 1;
		a[4][10] = 1;
		
		a[5][3] = 1;
		a[5][4] = 1;
		a[5][5] = 1;
		a[5][6] = 1;
		
		a[6][2] = 1;
		a[6][3] = 1;
		
		b = new int[8][19];
		
		b[1][3] = 1;
		b[1][4] = 1;
		b[1][5] = 1;
		b[1][6] = 1;
		b[1][7] = 1;
		b[1][8] = 1;
		b[1][9] = 1;
		b[1][10] = 1;
		b[1][11] = 1;
		b[1][12] = 1;
		b[1][13] = 1;
		b[1][14] = 1;
		b[1][15] = 1;
		
		b[2][3] = 1;
		b[2][4] = 1;
		b[2][5] = 1;
		b[2][6] = 1;
		b[2][7] = 1;
		b[2][8] = 1;
		b[2][9] = 1;
		b[2][10] = 1;
		b[2][11] = 1;
		b[2][12] = 1;
		b[2][15] = 1;
		
		b[3][3] = 1;
		b[3][4] = 1;
		b[3][5] = 1;
		b[3][6] = 1;
		b[3][9] = 1;
		b[3][10] = 1;
		b[3][11] = 1;
		b[3][12] = 1;
		b[3][13] = 1;
		b[3][15] = 1;
		
		b[4][5] = 1;
		b[4][6] = 1;
		b[4][7] = 1;
		b[4][8] = 1;
		b[4][9] = 1;
		b[4][10] = 1;
		b[4][11] = 1;
		b[4][13] = 1;
		b[4][15] = 1;
		
		b[5][5] = 1;
		b[5][6] = 1;
		b[5][7] = 1;
		b[5][8] = 1;
		b[5][9] = 1;
		b[5][10] = 1;
		b[5][11] = 1;
		b[5][13] = 1;
		b[5][15] = 1;
		
		b[6][13] = 1;
		b[6][15] = 1;
		
		b[7][13] = 1;
		b[7][14] = 1;
		b[7][15] = 1;
	}
	
	public static void main(String[] args){
		
		dummyTest(a,"A");
		dummyTest(b,"B");
		realTest();
	}
	
	/**
	 * Every sequence list of an area is merged into one node list so print can sort and group them
	 * together.
	 */
	public static void realTest(){

		Map<String, Object> recgResults = ImageProcess.recognize(imgFile);
		List<Area<Integer>> finalAreas = (List<Area<Integer>>)recgResults.get("AREAS");
		for(Area<Integer> area: finalAreas) {
			
			/**print area image**/
			area.print("","");
			area.getInnerEdge().print("");
			
			List<Node<Integer>> sequence = new ArrayList<Node<Integer>>();
			Map<List<Node<Integer>>,List<double[]>> result = area.getSequence();
			for(List<Node<Integer>> list: result.keySet()) {
				sequence.addAll(list);
			}
			print(sequence);
		}
	}
	
	/**
	 * The grid must have at least one row, since the width is taken from row 0, and every node
	 * coordinate must fall inside it.
	 */
	public static void dummyTest(int[][] array,String title) {
		Area<Integer> area = DataCreator.createArea(array);
		int height = array.length;
		int width = array[0].length;
		
		System.out.println("\n"+title+" Area Array:");
		ShapeUtils.printArray(toPointsArray(area.getChilds(),height,width));
		System.out.println("\n"+title+" Area Inner Edge:");
		ShapeUtils.printArray(toPointsArray(new ArrayList<Node<Integer>>(area.getInnerEdge().getEdges()),height,width));
		System.out.println("\n"+title+" Area Sequence:");
		
		Map<List<Node<Integer>>,List<double[]>> result = area.getSequence();
		// Counts are added rather than set, so a cell that lies in two sequences prints as 2; this
		// shows overlaps between sequences.
		int[][] output = new int[height][width];
		for(List<Node<Integer>> list: result.keySet()) {
			int[][] temp = toPointsArray(list,height,width);
			for(int i=0; i<temp.length; i++) {
				 for(int j=0; j<temp[i].length; j++) {
					 output[i][j] += temp[i][j];
				 }
			}
		}
		ShapeUtils.printArray(output);
	}
	
	/**
	 * Marks each node at its absolute (x, y) position in a zero grid of the given size; a node
	 * outside height by width makes the array access throw.
	 */
	private static<T> int[][] toPointsArray(List<Node<T>> pSet,int height,int width){
		Iterator<Node<T>> iterator = pSet.iterator();
		int[][] pointArray = new int[height][width];
		int _x = 0;
		int _y = 0;
		iterator = pSet.iterator();
		while(iterator.hasNext()){
			Node<T> p = iterator.next();
			_y = p.getAbsolute_y();
			_x = p.getAbsolute_x();
			pointArray[_y][_x] = 1;
		}
		return pointArray;
	}
	
	/**
	 * Sorts the nodes with sortNodes, splits them into chains with matrixNodes and prints each
	 * chain as "n1->n2->..."; a null or empty list prints only the start banner.
	 */
	public static void print(List<Node<Integer>> mynodes){
		System.out.println("-----------Sequence start---[]------------ ");
		List<Node<Integer>> nodes = null;
		if(mynodes != null && mynodes.size() > 0)
				nodes = mynodes.get(0).sortNodes(mynodes);
		if(nodes == null){
			return ;
		}
		List<List<Node<Integer>>> mnodes = mynodes.get(0).matrixNodes(nodes);
		if(mnodes != null){
		for(List<Node<Integer>> snodes:mnodes){
			System.out.print(snodes.get(0));
			for(int j=1;j < snodes.size();j++){
				System.out.print("->"+snodes.get(j));
			}
			System.out.println();
		}
		}
		System.out.println("-------------Sequence end---[]------------\n");
	}
}
