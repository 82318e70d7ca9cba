package ai.ui;

import java.util.List;

/**
 * One step of a neighbourhood: the node parentNid at level thick and the neighbours found from it;
 * leafCount is the number of nodes of the outermost level below it.
 */
public class GraphNode {
	private final int parentNid;
	private final int thick;
	private final List<Node> neighborNodes;
	private int leafCount;

	public GraphNode(int parentNid, int thick, List<Node> neighborNodes) {
		this.parentNid = parentNid;
		this.thick = thick;
		this.neighborNodes = neighborNodes;
	}

	public int getParentNid() {
		return parentNid;
	}

	public int getThick() {
		return thick;
	}

	public List<Node> getNeighborNodes() {
		return neighborNodes;
	}

	public int getLeafCount() {
		return leafCount;
	}

	public void setLeafCount(int leafCount) {
		this.leafCount = leafCount;
	}
}
