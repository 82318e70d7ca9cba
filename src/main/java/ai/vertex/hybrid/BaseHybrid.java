package ai.vertex.hybrid;

import ai.vertex.BaseVertex;
import ai.vertex.node.NodeData;

import java.io.IOException;
import java.util.List;

/**
 * A hybrid: a row of a node table of type 'hybrid' whose members (nodes or edges) are the bitmap
 * group gid = its uid.
 */
public class BaseHybrid extends BaseVertex {
	private static final String TYPE = "hybrid";

	public BaseHybrid(int uid, String name, String desc) {
		super(uid, name, desc);
	}

	/** The id of its bitmap group, its uid. */
	public int getGid() {
		return getUid();
	}

	/**
	 * Adds the hybrid to the hybrid table dataset as BaseNode.addNode adds a node, with the members
	 * as its bitmap group (seq 0..n-1), in one transaction.
	 * 
	 * @return the new uid; -1 when no hybrid table has the alias or a member uid is in neither
	 *         ai_unindex_node nor ai_unindex_edge, -7 when an attribute is not a column of the table
	 */
	public static int defineHybrid(String dataset, NodeData data, List<Integer> members) throws IOException {
		return addVertex(dataset, TYPE, data, members);
	}
}
