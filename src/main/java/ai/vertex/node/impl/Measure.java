package ai.vertex.node.impl;

import ai.vertex.node.BaseNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The measure master (度量要素): a row of the node table ai_node_measure(node_id, name, desc, value,
 * measure); getUid() is its node_id there.
 */
public class Measure extends BaseNode {
	private static final String TABLE = "ai_node_measure";

	private final String value;
	private final String mea;
	private final String aspect;

	public Measure() {
		this(-1, null, null, null, null);
	}

	public Measure(Integer nodeId, String name, String desc, String value, String mea) {
		super(nodeId, name, desc);
		this.value = value;
		this.mea = mea;
		this.aspect = null;
	}

	/**
	 * The measure of the name, to be registered in the unified index under the aspect.
	 */
	public Measure(String name, String aspect) {
		super(-1, name, null);
		this.value = null;
		this.mea = null;
		this.aspect = aspect;
	}

	public String getValue() {
		return value;
	}

	public String getMea() {
		return mea;
	}

	@Override
	public String getAspect() {
		return aspect;
	}

	/**
	 * The node_id of the measure of the name (the lowest); -1 when there is none, -3 on a database
	 * error.
	 */
	public int queryIdByName(String name) {
		return findNodeId(TABLE, name);
	}

	/**
	 * Adds the row of the measure (its node_id when > 0, else a new one); whether it was added.
	 */
	public boolean addMeasure(Measure measure) {
		final Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("name", measure.getName());
		values.put("desc", measure.getDesc());
		values.put("value", measure.getValue());
		values.put("measure", measure.getMea());
		return insertRow(TABLE, measure.getUid(), values);
	}

	/**
	 * The names of the measures, by node_id.
	 */
	public List<String> listMeasureName() {
		return listNames(TABLE);
	}

	/**
	 * The measure of the name (the lowest node_id); null when there is none.
	 */
	public Measure queryOneByName(String name) {
		final Map<String, String> row = findRow(TABLE, name);
		if (null == row) {
			return null;
		}
		return new Measure(Integer.valueOf(row.get("node_id")), row.get("name"), row.get("desc"), row.get("value"),
				row.get("measure"));
	}
}
