package ai.index;

/**
 * Categories of the knowledge graph.
 */
public interface AiGlobalIndex {
	String CATEGORY_DEFAULT = "default";
	String[] _CATEGORIES = { "default", "smarthc", "bj_gov", "smartqa" };
	String[][] CATEGORY_TO_LEARN = { { "default" } };
}
