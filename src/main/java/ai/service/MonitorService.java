/*
 * Creates an instance and prints the first command-line argument. The class also holds static
 * debug flags, with the first set to true in a static initializer, along with index constants,
 * status strings and two timing fields.
 */
package ai.service;

public class MonitorService {
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	static {
		_DEBUG_1 = true ;
	}
	private static final int _COUNT = 3;
	private static final int _AREAS = 0;
	private static final int _STRIP = 1;
	private static final int _STRUC = 2;

	private static final String _GOOD = "GOOD";
	private static final String _BAD = "BAD";
	long time_1_start = 0;
	long time_2_end = 0;
	private static final boolean _APPROACH_HADOOP = false;

	public static void main(String[] args) {
		new MonitorService() ;
		// Throws ArrayIndexOutOfBoundsException when run with no arguments, because args[0] is
		// read without a length check.
		System.out.println(args[0]);
	}

}
