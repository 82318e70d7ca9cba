/*
 * Builds a NodeMatrix from a jagged character array, computes node borders, splits the matrix into
 * cells at size 1, and prints the cells and the areas of the first cell. Each BorderMapper runs
 * myMapping directly and is then also registered on the static container, which runs after all
 * mappers are registered.
 */
package ai.test.grid;

import ai.graph.Area;
import ai.grid.Cell;
import ai.grid.handler.CharacterMergeHandler;
import ai.grid.matrix.NodeMatrix;
import ai.grid.mr.container.MergeContainer;
import ai.grid.mr.mapper.BorderMapper;
import ai.grid.mr.splitter.NodeSplit;

import java.util.HashMap;
import java.util.List;

/**
 * 测试点合并
 * 
 * 
 */
public class TestNodeMerge {
	
	/**
	 * 并行计算边界点的容器
	 */
	private static MergeContainer container = new MergeContainer();
	
	/**
	 * 并行计算边界点
	 * @param nodeRelation 点结构
	 */
	public static <T> void mutiCalcNodes(NodeMatrix<T> nodeRelation) {
		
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
				borderMapper.myMapping();
				container.registerMapper(borderMapper);
			}
		}
		
		container.run();
	}
	
	public static void main(String[] args) {
		
		// Rows have 5, 6, 6 and 4 characters, so the input is jagged.
		Character[][] arr = {
				{'中','E','中','中','文'},
				{'A','B','中','D','B','C'},
				{'中','中','F','中','A','A'},
				{'中','中','F','中'}
				};
		
		NodeMatrix<Character> relations = new NodeMatrix<Character>(arr, new CharacterMergeHandler(), Character.class);
		mutiCalcNodes(relations);
		
		NodeSplit<Character> areaSplit = new NodeSplit<Character>(relations);
		// makeupData at size 1 prepares the array that splitNode then splits at the same size.
		Character[][] datas = areaSplit.makeupData(arr, 1, Character.class);
		
		List<Cell<Character>> areas = areaSplit.splitNode(datas, 1);
		areaSplit.printGrids(areas);
		
		// Only the first cell is converted and printed, and an empty cell list makes areas.get(0)
		// throw.
		int len = 1;
		for(int i=0; i<len; i++) {
			Cell<Character> area = areas.get(i);
			List<Area<Character>> arealist = area.toAreaList();
			areaSplit.printAreas(arealist);
		}
	}
	
}
