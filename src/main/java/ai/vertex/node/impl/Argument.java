package ai.vertex.node.impl;

import ai.dao.IConn;
import ai.vertex.node.BaseNode;

import java.util.List;
import java.util.Map;

/**
 * An argument of commands: a row of the node table ai_node_argument(node_id, name, desc, parameter)
 * (alias "argument"); getUid() is its node_id there, or its uid in the unified index once set
 * (setUid). CommandNode registers it.
 */
public class Argument extends BaseNode {
	private static final String ALIAS = "argument";
	private static final String TABLE = "ai_node_argument";

	private final String parameter;

	public Argument() {
		this(-1, null, null, null);
	}

	public Argument(String name) {
		this(-1, name, null, null);
	}

	public Argument(String name, String desc, String parameter) {
		this(-1, name, desc, parameter);
	}

	public Argument(int id, String name, String desc, String parameter) {
		super(id, name, desc);
		this.parameter = parameter;
	}

	/** The names of the arguments, by node_id. */
	public static List<String> getAllArgument() {
		return listNames(TABLE);
	}

	/** Sets the description and parameter of the arguments of the name; whether there is one. */
	public boolean updateArg(String name, String desc, String parameter) {
		return CommandLineNodes.update(ALIAS, name, new String[] { "desc", "parameter" }, desc, parameter);
	}

	/** Whether an argument has the name. */
	public boolean checkArgExist(String name) {
		return findNodeId(TABLE, name) > 0;
	}

	/** The description of the argument of the name (the lowest node_id); null when there is none. */
	public String getArgDesByName(String name) {
		final Map<String, String> row = findRow(TABLE, name);
		return null == row ? null : row.get("desc");
	}

	/** The parameter of the argument of the name (the lowest node_id); null when there is none. */
	public String getArgParByName(String name) {
		final Map<String, String> row = findRow(TABLE, name);
		return null == row ? null : row.get("parameter");
	}

	/**
	 * Deletes the arguments of the name with their uids, their command lines and the operations
	 * merging those lines; whether there was one.
	 */
	public boolean delArg(String name) {
		return CommandLineNodes.delete(ALIAS, name);
	}

	/** Whether an argument has the name already (then it is not to be saved). */
	public boolean checkSaveToLocal(String name) {
		return checkArgExist(name);
	}

	/**
	 * Inserts the argument (name, desc, parameter) on the caller's connection.
	 * 
	 * @return its node_id; -1 when the argument table is not registered, -3 on a database error
	 */
	public int saveToLocal(IConn conn) {
		return CommandLineNodes.save(ALIAS, conn, new String[] { "name", "desc", "parameter" }, getName(), getDesc(),
				parameter);
	}
}
