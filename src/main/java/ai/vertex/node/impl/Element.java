package ai.vertex.node.impl;

import ai.vertex.node.BaseNode;

/**
 * A configuration element (配置元素): a row of the node table ai_node_element(node_id, name, desc);
 * getUid() is its node_id there.
 */
public class Element extends BaseNode {

	public Element(int node_id, String name, String desc) {
		super(node_id, name, desc);
	}

	/** The element's node_id in ai_node_element. */
	public int getNode_id() {
		return getUid();
	}
}
