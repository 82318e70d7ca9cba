package ai.vertex.set;

import ai.vertex.BaseVertex;
import ai.vertex.node.NodeData;

import java.io.IOException;
import java.util.List;

/**
 * A set: a row of a node table of type 'set' whose members (nodes or edges) are the bitmap group
 * gid = its uid.
 */
public class BaseSet extends BaseVertex {
	private static final String TYPE = "set";

	public BaseSet(int uid, String name, String desc) {
		super(uid, name, desc);
	}

	/**
	 * Adds the set to the set table dataset as BaseNode.addNode adds a node, with the members as its
	 * bitmap group (seq 0..n-1), in one transaction.
	 * 
	 * @return the new uid; -1 when no set table has the alias or a member uid is in neither
	 *         ai_unindex_node nor ai_unindex_edge, -7 when an attribute is not a column of the table
	 */
	public static int defineSet(String dataset, NodeData data, List<Integer> members) throws IOException {
		return addVertex(dataset, TYPE, data, members);
	}
}
