package ai.distribute;

/**
 * Namespaces, maps and collections of the compute agents, slot by slot (see AiGlobal.bindAgent).
 */
public class AiGlobalDist {
	public static String[] AGENT_NAMESPACES = new String[3];
	public static String[][] AGENT_MAPS = new String[3][5];
	public static String[][] AGENT_COLLECTIONS = new String[3][1];
}
