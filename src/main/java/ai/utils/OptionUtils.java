package ai.utils;

import weka.core.Utils;

/**
 * Reads "-flag value" options from a main's arguments (Weka's option parser: the value after -flag, "" when
 * the flag is absent; both entries are blanked once read).
 */
public class OptionUtils {

	public static String getOption(String flag, String[] options) throws Exception {
		return Utils.getOption(flag, options);
	}
}
