package ai.distribute;

/**
 * A task that a compute agent runs (e.g. ai.bizs.medicine.ImageCompute).
 */
public interface RemoteCompute {

	void compute();
}
