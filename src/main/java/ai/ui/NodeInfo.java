package ai.ui;

import ai.index.subindex.impl.SubNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

/**
 * A node of an aspect: its uid, name, desc and the aspect's sub_id (serialised to JSON as it is).
 */
public class NodeInfo {
	private final int nid;
	private final String name;
	private final String desc;
	private final int aspId;

	public NodeInfo(int nid, String name, String desc, int aspId) {
		this.nid = nid;
		this.name = name;
		this.desc = desc;
		this.aspId = aspId;
	}

	/**
	 * The node tables as [{"nodeId":"1","nodeName":"ai_node_thyroid"}, ...] (sub_id, table name),
	 * the shape UiService gives aspects in.
	 */
	public static String list2json(List<SubNode> list) {
		final List<Map<String, String>> json = new ArrayList<Map<String, String>>();
		for (SubNode sub : list) {
			final Map<String, String> table = new LinkedHashMap<String, String>();
			table.put("nodeId", Integer.toString(sub.getSubId()));
			table.put("nodeName", sub.getSubTableName());
			json.add(table);
		}
		return new Gson().toJson(json);
	}
}
