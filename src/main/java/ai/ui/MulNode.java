package ai.ui;

import java.util.List;

/**
 * A parent node with its children (serialised to JSON as it is).
 */
public class MulNode {
	private final int nid;
	private final String name;
	private final List<Node> children;

	public MulNode(int nid, String name, List<Node> children) {
		this.nid = nid;
		this.name = name;
		this.children = children;
	}
}
