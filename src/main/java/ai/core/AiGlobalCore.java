package ai.core;

import ai.utils.ServiceInfoConfig;

/**
 * Folders of the program: 0 matrix maps, 1 image output, 2 hadoop home, 3 exchange base; and the
 * relations every graph keeps.
 */
public interface AiGlobalCore {
	String[] AI_DIRS = { ServiceInfoConfig.getDataDir("matrix"), ServiceInfoConfig.getDataDir("debug"),
			ServiceInfoConfig.getDataDir("hadoop"), ServiceInfoConfig.getDataDir("exchange") };
	String[] ESSENTIAL_RELATIONS = { "relation", "relatives" };
}
