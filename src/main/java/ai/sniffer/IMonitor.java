package ai.sniffer;

/**
 * Keeps the interim objects of running jobs by key.
 */
public interface IMonitor {

	IMonitor init();

	void add(String key, Object[] objs);

	void remove(String key);

	Object[] get(String key);

	IMonitor clear();
}
