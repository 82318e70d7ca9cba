package ai.vertex.node.impl;

import ai.vertex.node.BaseNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The target master (目标): a row of the node table ai_node_target(node_id, name, desc); getUid() is
 * its node_id there.
 */
public class Target extends BaseNode {
	private static final String TABLE = "ai_node_target";

	private final String aspect;

	public Target() {
		this(-1, null, null);
	}

	public Target(Integer nodeId, String name, String desc) {
		super(nodeId, name, desc);
		this.aspect = null;
	}

	/**
	 * The target of the name, to be registered in the unified index under the aspect.
	 */
	public Target(String name, String aspect) {
		super(-1, name, null);
		this.aspect = aspect;
	}

	@Override
	public String getAspect() {
		return aspect;
	}

	/**
	 * The node_id of the target of the name (the lowest); -1 when there is none, -3 on a database
	 * error.
	 */
	public int queryIdByName(String name) {
		return findNodeId(TABLE, name);
	}

	/**
	 * Adds the row of the target (its node_id when > 0, else a new one); whether it was added.
	 */
	public boolean addTarget(Target target) {
		final Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("name", target.getName());
		values.put("desc", target.getDesc());
		return insertRow(TABLE, target.getUid(), values);
	}

	/**
	 * The names of the targets, by node_id.
	 */
	public List<String> listTargetName() {
		return listNames(TABLE);
	}

	/**
	 * The target of the name (the lowest node_id); null when there is none.
	 */
	public Target queryOneByName(String name) {
		final Map<String, String> row = findRow(TABLE, name);
		if (null == row) {
			return null;
		}
		return new Target(Integer.valueOf(row.get("node_id")), row.get("name"), row.get("desc"));
	}
}
