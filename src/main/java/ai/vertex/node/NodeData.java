package ai.vertex.node;

import ai.dao.AiData;

/**
 * Data of a node: "name", "desc" and the other columns of its node table; "UID" once it is stored.
 */
public class NodeData extends AiData {
	private int subAspectJoin = -1;

	public NodeData() {
	}

	public NodeData(String name, String desc, int subAspectJoin) {
		setName(name);
		setDesc(desc);
		this.subAspectJoin = subAspectJoin;
	}

	public NodeData(int uid, String desc, int subAspectJoin) {
		set("UID", uid);
		setDesc(desc);
		this.subAspectJoin = subAspectJoin;
	}

	public String getName() {
		return (String) get("name");
	}

	public void setName(String name) {
		set("name", name);
	}

	public String getDesc() {
		return (String) get("desc");
	}

	public void setDesc(String desc) {
		set("desc", desc);
	}

	/** The sub_id of the node table the node belongs to, -1 when not known. */
	public int getSubAspectJoin() {
		return subAspectJoin;
	}
}
