package ai.sniffer;

/**
 * A process that registers its interim objects with a monitor while monitoring is on.
 */
public abstract class Monitorable {

	protected static boolean _DEBUG_M = false;
	private static IMonitor monitor;

	public static void onMonitor(IMonitor m) {
		monitor = m.init();
		_DEBUG_M = true;
	}

	public static void offMonitor() {
		_DEBUG_M = false;
		if (monitor != null) {
			monitor.clear();
		}
		monitor = null;
	}

	public static void addMonitor(String key, Object[] objs) {
		if (monitor != null) {
			monitor.add(key, objs);
		}
	}

	public static void removeMonitor(String key) {
		if (monitor != null) {
			monitor.remove(key);
		}
	}

	/** The objects of the key; null when none or monitoring is off. */
	public static Object[] getMonitor(String key) {
		return monitor == null ? null : monitor.get(key);
	}
}
