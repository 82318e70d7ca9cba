package ai.mr;

/**
 * Which learning steps trigger by themselves, and the share of resources each takes: 0 sentence,
 * 1 phrase, 2 nodes, 3 structure, 4 article, 5 matrix initial, 6 unused, 7 edges, 8 article stacking.
 */
public interface AiGlobalMR {
	boolean[] _TRIGGER_LEVELS = { true, true, true, true, true, false, false, true };
	double[] _RESOURCE_LEVELS = { 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25, 0.25 };
}
