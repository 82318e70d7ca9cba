package ai.ui;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubAspect;
import ai.index.subindex.impl.SubNode;
import ai.vertex.node.BaseNode;
import ai.vertex.node.NodeData;
import ai.vertex.node.impl.CommandNode;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The command nodes of the unified index as the UI panel shows them.
 */
public class CommandNodeUI {

	/**
	 * Every command node in the unified index, by uid, with its children: the other ends of the
	 * edges, of every aspect, whose parent it is (by aspect, then by row), each with the aspect's
	 * sub_id; on a failing query what was read so far.
	 */
	public List<MulNode> getAllContent1() {
		final Map<Integer, String> names = new TreeMap<Integer, String>();
		final Map<Integer, List<Node>> children = new HashMap<Integer, List<Node>>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (SubNode sub : CommandNode.listTables(conn)) {
				ps = conn.prepareStatement("select u.nid, t.name from ai_unindex_node u join " + sub.getSubTableName()
						+ " t on t.node_id = u.sub_id_in_table where u.sub_node_table_index = ?");
				ps.setInt(1, sub.getSubId());
				rs = ps.executeQuery();
				while (rs.next()) {
					names.put(rs.getInt(1), rs.getString(2));
					children.put(rs.getInt(1), new ArrayList<Node>());
				}
				BaseIndex.closeConnection(rs, ps, null);
				rs = null;
				ps = null;
			}
			if (!names.isEmpty()) {
				final String in = String.join(", ", Collections.nCopies(names.size(), "?"));
				for (SubAspect aspect : new SubAspect().listAspect()) {
					ps = conn.prepareStatement("select parent_uid, child_uid from " + aspect.getSubTableName()
							+ " where parent_uid in (" + in + ") order by id");
					int i = 0;
					for (int uid : names.keySet()) {
						ps.setInt(++i, uid);
					}
					rs = ps.executeQuery();
					while (rs.next()) {
						children.get(rs.getInt(1)).add(new Node(rs.getInt(2), getName(rs.getInt(2)), aspect.getSubId()));
					}
					BaseIndex.closeConnection(rs, ps, null);
					rs = null;
					ps = null;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		final List<MulNode> nodes = new ArrayList<MulNode>();
		for (Map.Entry<Integer, String> node : names.entrySet()) {
			nodes.add(new MulNode(node.getKey(), node.getValue(), children.get(node.getKey())));
		}
		return nodes;
	}

	/**
	 * The commands and arguments of the unified index: each command (by uid) once per command line of
	 * it (CommandLineUI.getAllCmdAndArgs), or alone when it has none, then each argument of no command
	 * line alone; those read so far on a database error.
	 */
	public List<CmdAndArgs> getAllContent() {
		final List<CmdAndArgs> lines = new CommandLineUI().getAllCmdAndArgs();
		final List<CmdAndArgs> result = new ArrayList<CmdAndArgs>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (String alias : new String[] { "command", "argument" }) {
				final SubNode sub = SubNode.findByAlias(alias, conn);
				if (null == sub || !SubAspect.isTableName(sub.getSubTableName())) {
					continue;
				}
				final boolean command = "command".equals(alias);
				ps = conn.prepareStatement("select t.node_id, t.name, t.`desc`" + (command ? "" : ", t.parameter")
						+ " from ai_unindex_node u join " + sub.getSubTableName()
						+ " t on t.node_id = u.sub_id_in_table where u.sub_node_table_index = ? order by u.nid");
				ps.setInt(1, sub.getSubId());
				rs = ps.executeQuery();
				while (rs.next()) {
					boolean joined = false;
					for (CmdAndArgs line : lines) {
						if (command ? line.getCmdId() == rs.getInt(1) : line.getArgId() == rs.getInt(1)) {
							joined = true;
							if (command) {
								result.add(line);
							}
						}
					}
					if (!joined) {
						result.add(command ? new CmdAndArgs(rs.getInt(1), rs.getString(2), rs.getString(3), 0, null, null, null, null)
								: new CmdAndArgs(0, null, null, rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), null));
					}
				}
				BaseIndex.closeConnection(rs, ps, null);
				rs = null;
				ps = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/**
	 * The name of the node, hybrid or set uid; null when it is none or on a database error.
	 */
	private static String getName(int uid) {
		try {
			final NodeData node = BaseNode.getNode(uid);
			return null == node ? null : (String) node.get("name");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
