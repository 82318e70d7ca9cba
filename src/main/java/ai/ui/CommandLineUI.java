package ai.ui;

import ai.aspect.impl.CommandLine;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubAspect;
import ai.index.subindex.impl.SubNode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The command lines (CommandLine.findAll: a command and an argument; name "command argument") as the UI
 * shows them.
 */
public class CommandLineUI {

	/** The command line of the name ("command argument"); null when there is none. */
	public CmdAndArgs getCommentsByGivenKey(String key) {
		for (CmdAndArgs line : getAllCmdAndArgs()) {
			if ((line.getCmd() + " " + line.getArg()).equals(key)) {
				return line;
			}
		}
		return null;
	}

	/** Every command line, by uid; those read so far on a database error. */
	public List<CmdAndArgs> getAllCmdAndArgs() {
		final List<CmdAndArgs> result = new ArrayList<CmdAndArgs>();
		final SubAspect aspect = SubAspect.findByAlias(CommandLine.ALIAS);
		if (null == aspect || !SubAspect.isTableName(aspect.getSubTableName())) {
			return result;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final SubNode command = SubNode.findByAlias("command", conn);
			final SubNode argument = SubNode.findByAlias("argument", conn);
			if (null == command || null == argument || !SubAspect.isTableName(command.getSubTableName())
					|| !SubAspect.isTableName(argument.getSubTableName())) {
				return result;
			}
			ps = conn.prepareStatement("select c.node_id, c.name, c.`desc`, a.node_id, a.name, a.`desc`, a.parameter, l.`desc`"
					+ " from ai_unindex_edge e join " + aspect.getSubTableName() + " l on l.id = e.sub_id_in_table"
					+ " join ai_unindex_node pc on pc.nid = l.parent_uid and pc.sub_node_table_index = ?"
					+ " join " + command.getSubTableName() + " c on c.node_id = pc.sub_id_in_table"
					+ " join ai_unindex_node pa on pa.nid = l.child_uid and pa.sub_node_table_index = ?"
					+ " join " + argument.getSubTableName() + " a on a.node_id = pa.sub_id_in_table"
					+ " where e.sub_aspect_table_index = ? order by e.eid");
			ps.setInt(1, command.getSubId());
			ps.setInt(2, argument.getSubId());
			ps.setInt(3, aspect.getSubId());
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(new CmdAndArgs(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getString(5),
						rs.getString(6), rs.getString(7), rs.getString(8)));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/** The names of the command lines ("command argument"), by uid. */
	public List<String> getAllCommbine() {
		final List<String> names = new ArrayList<String>();
		for (CommandLine line : CommandLine.findAll()) {
			names.add(line.getName());
		}
		return names;
	}

	/** The names of the arguments of the command lines of the command node_id cmdId, by the lines' uids. */
	public List<String> getAllArgsByCmdId(int cmdId) {
		final List<String> args = new ArrayList<String>();
		for (CmdAndArgs line : getAllCmdAndArgs()) {
			if (line.getCmdId() == cmdId) {
				args.add(line.getArg());
			}
		}
		return args;
	}
}
