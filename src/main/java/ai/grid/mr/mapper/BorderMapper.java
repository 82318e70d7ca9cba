/*
 * Sorts the four-way neighbours of one node into same-area neighbours or border values, using the
 * matrix's merge handler. The node is found by row Y and column X, and every result is added to
 * the node itself.
 */
package ai.grid.mr.mapper;

import ai.graph.Node;
import ai.graph.Tuple;
import ai.grid.handler.IMergeHandler;
import ai.grid.matrix.NodeMatrix;
import ai.mr.mapper.BaseMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 计算一个点的边界：参数 NODE_LOCATION（NodeMatrix）、X（列）、Y（行）。
 * 上下左右的相邻点取值可合并时记为邻点，否则记为边界点 Tuple(列, 行, 取值)。
 * 结果只写入该点（可重复运行），返回含该点的表（该处无点时为空表）。
 */
public class BorderMapper<T> extends BaseMapper {

	private static final int[][] DIRECTIONS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

	@Override
	@SuppressWarnings("unchecked")
	public List<?> myMapping() {
		Map<String, Object> params = getParameters();
		NodeMatrix<T> matrix = (NodeMatrix<T>) params.get("NODE_LOCATION");
		int col = (Integer) params.get("X");
		int row = (Integer) params.get("Y");
		List<Node<T>> result = new ArrayList<Node<T>>();
		Node<T> node = matrix.findNodeByRowsCols(row, col);
		if (node == null) {
			return result;
		}
		IMergeHandler<T> handler = matrix.getHandler();
		T value = node.getData().getValue();
		for (int[] d : DIRECTIONS) {
			Node<T> other = matrix.findNodeByRowsCols(row + d[0], col + d[1]);
			// Missing neighbours are neither neighbours nor borders, so grid edges leave no border
			// tuple.
			if (other == null) {
				continue;
			}
			T otherValue = other.getData().getValue();
			// The handler gets this node's value first; with CharacterMergeHandler, 'a' beside 'a'
			// becomes a neighbour and 'a' beside 'b' becomes a border.
			if (handler.isMergeable(value, otherValue)) {
				node.addNeighbor(other);
			} else {
				// Tuple takes the column before the row, matching X and Y rather than the
				// row-first order of DIRECTIONS.
				node.addBorder(new Tuple<T>(col + d[1], row + d[0], otherValue));
			}
		}
		result.add(node);
		return result;
	}
}
