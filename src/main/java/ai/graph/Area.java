package ai.graph;

import ai.grid.common.AreaEdge;
import ai.utils.Pair;

import java.util.List;
import java.util.Map;

/**
 * 区域：一组相连且取值可合并的点
 */
public interface Area<T> {

	int size();

	/** 行跨度（最大行 - 最小行 + 1） */
	int getRows();

	/** 列跨度 */
	int getCols();

	/** 区域所在的合并粒度 */
	int getLevels();

	List<Node<T>> getChilds();

	/** 区域内、有相邻点不属于本区域（或在矩阵外）的点 */
	AreaEdge<T> getInnerEdge();

	/** 区域外、与本区域相邻的点 */
	AreaEdge<T> getEnvelopeEdge();

	/** thick 层以内的相邻区域（第 1 层为直接相邻的区域，不含本区域），按层、层内按发现顺序 */
	List<Area<T>> getNeighbors(int thick);

	/** {主轴方向（由二阶矩得出，弧度 0..π）, 点数 / (行跨度·列跨度)}；空区域为 {0, 0} */
	Pair<Double, Double> getContour();

	/** 内边沿的点按 8 邻接连成的各条序列 -> 序列中每点的 {行, 列} */
	Map<List<Node<T>>, List<double[]>> getSequence();

	/** 外接矩形（列为 x，行为 y） */
	Rectangle getExternalRectangle();

	void print(String msg, String where);

	/** 在控制台列出区域（标签 label）的属性：点数、外接矩形、粒度、内边沿点数、连续性 */
	void assertAreas(String label);

	/** 外接矩形相交或相接时为 true */
	boolean isNeighborPossible(Area<T> other);

	/** 把 other 的点并入本区域，other 变空并标记 visited = -1 */
	Area<T> mergeArea(Area<T> other);

	/** 沿 axis（0 按行，1 按列）把区域切成 2^times 段，每段一个区域 */
	List<Area<T>> splitArea(int axis, int times);

	void setVisited(int visited);

	int getVisited();

	/** 相邻占用行之间、同一行相邻点之间的间隔都不超过 gap 时为 true */
	boolean assertAreaContinuity(int gap);
}
