package ai.vertex.set.impl;

import ai.vertex.set.BaseSet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The status master (事件制导): a row of the set table ai_node_status(node_id, name, desc); getUid()
 * is its node_id there.
 */
public class Status extends BaseSet {
	private static final String TABLE = "ai_node_status";

	private final String aspect;

	public Status() {
		this(-1, null, null);
	}

	public Status(Integer nodeId, String name, String desc) {
		super(nodeId, name, desc);
		this.aspect = null;
	}

	/**
	 * The status of the name, to be registered in the unified index under the aspect.
	 */
	public Status(String name, String aspect) {
		super(-1, name, null);
		this.aspect = aspect;
	}

	@Override
	public String getAspect() {
		return aspect;
	}

	/**
	 * The node_id of the status of the name (the lowest); -1 when there is none, -3 on a database
	 * error.
	 */
	public int queryIdByName(String name) {
		return findNodeId(TABLE, name);
	}

	/**
	 * Adds the row of the status (its node_id when > 0, else a new one); whether it was added.
	 */
	public boolean addStatus(Status status) {
		final Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("name", status.getName());
		values.put("desc", status.getDesc());
		return insertRow(TABLE, status.getUid(), values);
	}

	/**
	 * The names of the statuses, by node_id.
	 */
	public List<String> listStatusName() {
		return listNames(TABLE);
	}

	/**
	 * The status of the name (the lowest node_id); null when there is none.
	 */
	public Status queryOneByName(String name) {
		final Map<String, String> row = findRow(TABLE, name);
		if (null == row) {
			return null;
		}
		return new Status(Integer.valueOf(row.get("node_id")), row.get("name"), row.get("desc"));
	}
}
