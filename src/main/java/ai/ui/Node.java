package ai.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

/**
 * A node as the graph UI shows it: its uid, its name and the aspect (sub_id) it was reached by
 * (0 when none).
 */
public class Node {
	private static final Gson gson = new Gson();

	private final int nid;
	private final String name;
	private final int aspID;

	public Node(int nid, String name, int aspID) {
		this.nid = nid;
		this.name = name;
		this.aspID = aspID;
	}

	public int getNid() {
		return nid;
	}

	public int getAspID() {
		return aspID;
	}

	/**
	 * {"nid":"12","name":"..."}: the values as strings, as the services print ids.
	 */
	public String toJSON() {
		final Map<String, String> json = new LinkedHashMap<String, String>();
		json.put("nid", Integer.toString(nid));
		json.put("name", name);
		return gson.toJson(json);
	}
}
