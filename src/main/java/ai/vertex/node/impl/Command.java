package ai.vertex.node.impl;

import ai.dao.IConn;
import ai.vertex.node.BaseNode;

import java.util.List;
import java.util.Map;

/**
 * A command: a row of the node table ai_node_command(node_id, name, desc) (alias "command"); getUid()
 * is its node_id there, or its uid in the unified index once set (setUid). CommandNode registers it.
 */
public class Command extends BaseNode {
	private static final String ALIAS = "command";
	private static final String TABLE = "ai_node_command";

	public Command() {
		this(-1, null, null);
	}

	public Command(String name) {
		this(-1, name, null);
	}

	public Command(String name, String desc) {
		this(-1, name, desc);
	}

	public Command(int id, String name, String desc) {
		super(id, name, desc);
	}

	/** The names of the commands, by node_id. */
	public static List<String> getAllCommand() {
		return listNames(TABLE);
	}

	/** The node_id of the command of the name (the lowest); "-1" when there is none, "-3" on a database error. */
	public static String getCommandIdByName(String name) {
		return Integer.toString(findNodeId(TABLE, name));
	}

	/** Sets the description of the commands of the name; whether there is one. */
	public boolean updateArg(String name, String desc) {
		return CommandLineNodes.update(ALIAS, name, new String[] { "desc" }, desc);
	}

	/** Whether a command has the name. */
	public boolean checkArgExist(String name) {
		return findNodeId(TABLE, name) > 0;
	}

	/** The description of the command of the name (the lowest node_id); null when there is none. */
	public String getCmdDesByName(String name) {
		final Map<String, String> row = findRow(TABLE, name);
		return null == row ? null : row.get("desc");
	}

	/**
	 * Deletes the commands of the name with their uids, their command lines and the operations
	 * merging those lines; whether there was one.
	 */
	public boolean delCmd(String name) {
		return CommandLineNodes.delete(ALIAS, name);
	}

	/** Whether a command has the name already (then it is not to be saved). */
	public boolean checkSaveToLocal(String name) {
		return checkArgExist(name);
	}

	/**
	 * Inserts the command (name, desc) on the caller's connection.
	 * 
	 * @return its node_id; -1 when the command table is not registered, -3 on a database error
	 */
	public int saveToLocal(IConn conn) {
		return CommandLineNodes.save(ALIAS, conn, new String[] { "name", "desc" }, getName(), getDesc());
	}
}
