package ai.ui;

/**
 * A command and one of its arguments as the UI shows them (Gson gives the field names as the JSON
 * keys, leaving nulls out): the command (node_id, name, description), the argument (node_id, name,
 * description, parameter) and the description of the command line joining them. A command without
 * arguments has no argument fields, an argument without command no command fields.
 */
public class CmdAndArgs {

	private final int cmdId;
	private final String cmd;
	private final String cmdDes;
	private final int argId;
	private final String arg;
	private final String argDes;
	private final String argPar;
	private final String desc;

	public CmdAndArgs(int cmdId, String cmd, String cmdDes, int argId, String arg, String argDes, String argPar, String desc) {
		this.cmdId = cmdId;
		this.cmd = cmd;
		this.cmdDes = cmdDes;
		this.argId = argId;
		this.arg = arg;
		this.argDes = argDes;
		this.argPar = argPar;
		this.desc = desc;
	}

	public int getCmdId() {
		return cmdId;
	}

	public String getCmd() {
		return cmd;
	}

	public String getCmdDes() {
		return cmdDes;
	}

	public int getArgId() {
		return argId;
	}

	public String getArg() {
		return arg;
	}

	public String getArgDes() {
		return argDes;
	}

	public String getArgPar() {
		return argPar;
	}

	public String getDesc() {
		return desc;
	}
}
