/*
 * Runs the area-merge pipeline on a character grid read from html.txt and prints the result as
 * HTML. main builds a NodeMatrix and computes borders for every cell with mutiCalcNodes. It splits
 * the grid into cells at size 1, then repeatedly groups cells into turtles and re-splits the grid
 * at sizes 3, 6, 9 and so on until at most one cell is left. MergeAreas then produces the final
 * areas, and transeHtml wraps their rows in div blocks. The static container is shared by both
 * parallel helpers.
 */
package ai.test.grid;

import ai.calc.grid.MergeAreas;
import ai.graph.Area;
import ai.graph.Node;
import ai.grid.Cell;
import ai.grid.Turtle;
import ai.grid.handler.CharacterMergeHandler;
import ai.grid.matrix.GridMatrix;
import ai.grid.matrix.NodeMatrix;
import ai.grid.mr.container.MergeContainer;
import ai.grid.mr.mapper.BorderMapper;
import ai.grid.mr.mapper.GridMapper;
import ai.grid.mr.splitter.GridSplit;
import ai.grid.mr.splitter.NodeSplit;
import ai.utils.grid.String2Object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 测试区域合并
 * 
 * 
 */
public class TestAreaMerge {
	
	/**
	 * 并行计算边界点的容器
	 */
	private static MergeContainer container = new MergeContainer();
	
	/**
	 * 并行计算边界点
	 * @param nodeRelation 点结构
	 */
	public static <T> void mutiCalcNodes(NodeMatrix<T> nodeRelation) {
		
		// One BorderMapper per cell is registered on the shared container before a single run. X
		// holds the column index j and Y the row index i.
		int row = nodeRelation.getRows();
		int col = nodeRelation.getCols();
		
		for (int i = 0; i < row; i++) {
			for(int j=0; j<col; j++) {
				BorderMapper<T> borderMapper = new BorderMapper<T>();
				HashMap<String,Object> data = new HashMap<String,Object>();
				data.put("NODE_LOCATION", nodeRelation);
				data.put("X", j);
				data.put("Y", i);
				borderMapper.setParameters(data);
				container.registerMapper(borderMapper);
			}
		}
		
		container.run();
	}
	
	/**
	 * 并行计算区域
	 * @param areas 并行计算
	 * @param nodeSplit
	 */
	public static <T> List<Turtle<T>> mutiCalcAreas(List<Cell<T>> areas, NodeSplit<T> nodeSplit) {

		// This list goes into every mapper's parameters under AREA_LIST and is returned after run,
		// so whatever the mappers add to it reaches the caller.
		List<Turtle<T>> areaLists = new ArrayList<Turtle<T>>();
		int len = areas.size();
		
		for(int i=0; i<len; i++) {
			Cell<T> area = areas.get(i);
			GridMapper<T> areaMapper = new GridMapper<T>();
			Map<String, Object> data = new HashMap<String,Object>();
			data.put("AREA", area);
			data.put("AREA_LIST", areaLists);
			areaMapper.setParameters(data);
			container.registerMapper(areaMapper);
		}
		
		container.run();
		return areaLists;
	}
	
	/**
	 * 转换成HTML
	 * @param arr
	 * @param rows
	 * @return
	 */
	public static String transeHtml(Object[][] arr, Set<Integer> rows) {
		// Each row of arr becomes one line ending in <BR>. StringBuffer.append writes null
		// elements as the text null.
		StringBuffer buf = new StringBuffer();
		int len = arr.length;
		for(int i=0; i<len; i++) {
			StringBuffer sb = new StringBuffer();
			for(int j=0; j<arr[i].length; j++) {
				sb.append(arr[i][j]);
			}

			// Consecutive rows from the set share one div with id eng. The first row of a run
			// opens it, the last closes it, inner rows add nothing, and a lone row both opens and
			// closes. For rows {2,3,4}, row 2 opens, row 3 is plain and row 4 closes.
			if(!rows.contains(i)) {
				buf.append(sb.toString() + "<BR>");
			} else {
				int nextindex = i+1;
				int preindex = i-1;
					
				if(rows.contains(preindex) && !rows.contains(nextindex)) {
					buf.append(sb.toString() + "</div>" + "<BR>");
				} else if(!rows.contains(preindex) && rows.contains(nextindex)){
					buf.append("<div id='eng'>" + sb.toString() + "<BR>");
				} else if(rows.contains(preindex) && rows.contains(nextindex)){
					buf.append(sb.toString() + "<BR>");
				} else {
					buf.append("<div id='eng'>" + sb.toString() + "</div>" + "<BR>");
				}
			}
			
		}
		return buf.toString();
	}
	
	/**
	 * 获取坐标
	 * @param areas
	 * @return
	 */
	public static <T> Set<Integer> getRows(List<Area<T>> areas) {
		// Duplicate row numbers from several children or areas collapse in the set, and null
		// children or children without data are skipped.
		Set<Integer> rows = new HashSet<Integer>();
		for(Area<T> area : areas) {
			List<Node<T>> childs = area.getChilds();
			for(Node<T> child : childs) {
				if(child==null || child.getData()==null) {
					continue;
				}
				rows.add(child.getData().getRow());
			}
		}
		return rows;
	}
	
	public static void main(String[] args) {

		String name = "html.txt";
		String html = String2Object.readHtml(name);
		String buf = String2Object.parseHtml(html);
		
		Character[][] arr = String2Object.string2Object(buf);
		
		//点合并类
		NodeMatrix<Character> relations = new NodeMatrix<Character>(arr, new CharacterMergeHandler(), Character.class);
		mutiCalcNodes(relations);
		
		//获取最细粒度区域元素
		NodeSplit<Character> nodeSplit = new NodeSplit<Character>(relations);
		Character[][] datas = nodeSplit.makeupData(arr, 1, Character.class);
		List<Cell<Character>> areas = nodeSplit.splitNode(datas, 1);
		nodeSplit.printGrids(areas);
		
		System.out.println("\n融合后的区域0\n");
		int len = areas.size();
		for(int i=0; i<len; i++) {
			Cell<Character> area = areas.get(i);
			List<Area<Character>> arealist = area.toAreaList();
			// Only cells that yield at least one area print and store it; other cells keep
			// whatever areas they already had.
			if(arealist.size() >= 1) {
				nodeSplit.printAreas(arealist);
				area.setAreas(arealist);
			}
		}
		
		List<Turtle<Character>> areaLists = new ArrayList<Turtle<Character>>();
		
		// Granularity passed to toAreaList and splitNode in each pass. It grows by 3, so passes
		// use 3, 6, 9 and so on.
		int x = 3;
		// The loop stops once at most one cell remains, and the grid matrix is rebuilt each pass
		// from the current cells.
		while(areas.size() > 1) {
			//区域切成puzzel
			GridMatrix<Character> areaRelation = new GridMatrix<Character>(areas, nodeSplit.getRows(), nodeSplit.getCols());
			Cell[][] myAreas = areaRelation.toMatrix(areas, nodeSplit.getRows(), nodeSplit.getCols());
			
			GridSplit<Character> areaSplit = new GridSplit<Character>(areaRelation);
			areaSplit.makeupArea(myAreas,1);
			areaLists = areaSplit.splitGrid(myAreas);
			
			System.out.println("\n融合后的区域1\n");
			int a = 0;
			int len1 = areaLists.size();
			for(int i=0; i<len1; i++) {
				Turtle<Character> areaList = areaLists.get(i);
				List<Area<Character>> arealist = areaList.toAreaList(x);
				a += arealist.size();
				if(arealist.size() >= 1) {
					areaList.setActiveAreas(arealist);
					nodeSplit.printAreas(arealist);
				}
			}
			System.out.println("数量" + a);
			
			// The grid is re-split at the coarser size, then each turtle is given the new cells
			// through toArea before the size check repeats.
			datas = nodeSplit.makeupData(arr, x, Character.class);
			areas = nodeSplit.splitNode(datas, x);
			x+=3;
			
			for(int z=0; z<areaLists.size(); z++) {
				Turtle<Character> areaList = areaLists.get(z);
				areaList.toArea(areas);
			}
			
		}
		
		// areas.get(0) throws IndexOutOfBoundsException if the last split produced no cells.
		List<Area<Character>> finalArea = areas.get(0).getAreas();
		MergeAreas<Character> ma = new MergeAreas<Character>();
		List<Area<Character>> backAreas = ma.getFinalArea(finalArea, arr, relations);
		
		System.out.println("\n加底纹的区域");
		nodeSplit.printAreas(backAreas);
		
		// The rows touched by any final area are the ones wrapped in div blocks.
		Set<Integer> rows = getRows(backAreas);
		System.out.println(transeHtml(arr, rows));
	}
	
}
