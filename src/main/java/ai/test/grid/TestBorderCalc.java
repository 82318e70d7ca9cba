/*
 * Computes border tuples for every node of a small fixed 3 by 4 character grid and prints them
 * node by node. Unlike the container-based helpers, mutiCalcNodes calls each BorderMapper's
 * myMapping directly, in row-major order on the calling thread. All borders therefore exist before
 * printAllNodeBorders walks the same matrix.
 */
package ai.test.grid;

import ai.graph.Node;
import ai.graph.Tuple;
import ai.grid.handler.CharacterMergeHandler;
import ai.grid.matrix.NodeMatrix;
import ai.grid.mr.mapper.BorderMapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 测试边界计算
 * 
 * 
 */
public class TestBorderCalc {
	
	/**
	 * 计算边界点
	 * @param nodeRelation
	 */
	public static <T> void mutiCalcNodes(NodeMatrix<T> nodeRelation) {
		
		int row = nodeRelation.getRows();
		int col = nodeRelation.getCols();
		
		for (int i = 0; i < row; i++) {
			for(int j=0; j<col; j++) {
				BorderMapper<T> borderMapper = new BorderMapper<T>();
				HashMap<String,Object> data = new HashMap<String,Object>();
				data.put("NODE_LOCATION", nodeRelation);
				// X receives the column index and Y the row index.
				data.put("X", j);
				data.put("Y", i);
				borderMapper.setParameters(data);
				borderMapper.myMapping();
			}
		}
	}
	
	public static <T> void printAllNodeBorders(NodeMatrix<T> nodeRelation) {
		int row = nodeRelation.getRows();
		int col = nodeRelation.getCols();
		for (int i = 0; i < row; i++) {
			for(int j=0; j<col; j++) {
				Node<T> node = nodeRelation.findNodeByRowsCols(i, j);
				printNodeBorders(node);
			}
		}
	}
	
	public static <T> void printNodeBorders(Node<T> node) {
		
		Set<Tuple<T>> tuples = node.getTuples();
		
		// Prints the node's row as Y and its column as X, then each of its tuples in the set's
		// iteration order.
		System.out.println("Y :" + node.getData().getRow() + "," + "X :" + node.getData().getCol());
		Iterator<Tuple<T>> iterators  = tuples.iterator();
		while(iterators.hasNext()) {
			System.out.println(iterators.next());
		}
		System.out.println("-----------------");
	}
	
	public static void main(String[] args) {
		
		Character[][] arr = {
				{'中','E','中','中'},
				{'A','B','C','D'},
				{'中','中','F','中'},
				};
		
		NodeMatrix<Character> nodeRelation = new NodeMatrix<Character>(arr, new CharacterMergeHandler(), Character.class);
		mutiCalcNodes(nodeRelation);
		printAllNodeBorders(nodeRelation);
	}
	
}
