package ai.ui;

import ai.aspect.impl.CommandLine;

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
		return CommandLine.findAll("c.node_id, c.name, c.`desc`, a.node_id, a.name, a.`desc`, a.parameter, l.`desc`",
				rs -> new CmdAndArgs(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getString(5),
						rs.getString(6), rs.getString(7), rs.getString(8)));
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
