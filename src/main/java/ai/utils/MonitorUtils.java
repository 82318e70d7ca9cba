package ai.utils;

/**
 * MonitorUtils
 * <p>
 * Prints the JVM's memory figures for debugging.
 * </p>
 */
public class MonitorUtils {

	private static final long MB = 1024 * 1024;

	/** Prints used, free, total and max heap memory in MB, tagged with label. */
	public static void printVM(String label) {
		Runtime rt = Runtime.getRuntime();
		long total = rt.totalMemory();
		long free = rt.freeMemory();
		System.out.println(String.format("[VM] %s: used %dMB, free %dMB, total %dMB, max %dMB", label,
				(total - free) / MB, free / MB, total / MB, rt.maxMemory() / MB));
	}
}
