package ai.vertex.node.impl;

import ai.vertex.node.BaseNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The action master (执行器): a row of the node table ai_node_action(node_id, name, desc, command,
 * argument); getUid() is its node_id there.
 */
public class Action extends BaseNode {
	private static final String TABLE = "ai_node_action";

	private final String command;
	private final String argument;
	private final String aspect;

	public Action() {
		this(-1, null, null, null, null);
	}

	public Action(Integer nodeId, String name, String desc, String command, String argument) {
		super(nodeId, name, desc);
		this.command = command;
		this.argument = argument;
		this.aspect = null;
	}

	/**
	 * The action of the name, to be registered in the unified index under the aspect.
	 */
	public Action(String name, String aspect) {
		super(-1, name, null);
		this.command = null;
		this.argument = null;
		this.aspect = aspect;
	}

	public String getCommand() {
		return command;
	}

	public String getArgument() {
		return argument;
	}

	@Override
	public String getAspect() {
		return aspect;
	}

	/**
	 * The node_id of the action of the name (the lowest); -1 when there is none, -3 on a database
	 * error.
	 */
	public int queryIdByName(String name) {
		return findNodeId(TABLE, name);
	}

	/**
	 * Adds the row of the action (its node_id when > 0, else a new one); whether it was added.
	 */
	public boolean addAction(Action action) {
		final Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("name", action.getName());
		values.put("desc", action.getDesc());
		values.put("command", action.getCommand());
		values.put("argument", action.getArgument());
		return insertRow(TABLE, action.getUid(), values);
	}

	/**
	 * The names of the actions, by node_id.
	 */
	public List<String> listActionName() {
		return listNames(TABLE);
	}

	/**
	 * The action of the name (the lowest node_id); null when there is none.
	 */
	public Action queryOneByName(String name) {
		final Map<String, String> row = findRow(TABLE, name);
		if (null == row) {
			return null;
		}
		return new Action(Integer.valueOf(row.get("node_id")), row.get("name"), row.get("desc"), row.get("command"),
				row.get("argument"));
	}
}
