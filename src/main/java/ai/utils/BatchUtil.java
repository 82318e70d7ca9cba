/*
 * Runs an external linkage shell script with a map directory and a category, and returns the
 * script's exit code. The script sits in a shell directory two levels above the classpath root.
 * The os.name property decides whether it is started through cmd /c or through sh.
 */
package ai.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class BatchUtil {

	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;

	static {
		// The static block turns the first debug flag on when the class loads, so script output is
		// echoed by default.
		_DEBUG_1 = true;
	}

	private static final String sysScriptDir = "../../shell";

	private static final String windowScriptName = "Linkage.cmd";
	private static final String linuxScriptName = "Linkage.sh";

	// args[0]: map directory, args[1]: category; both are passed on to the linkage script
	public static int excuteBatch(String... args) {

		String MAP_DIR = args[0];
		String category = args[1];

		// getResource("") gives the classpath root as a URL; if resolving the canonical path
		// throws, scriptDir stays null.
		URL url = Thread.currentThread().getContextClassLoader().getResource("");
		String scriptDir = null;
		try {
			scriptDir = new File(url.getFile(), sysScriptDir).getCanonicalPath();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String command = null;
		if (System.getProperty("os.name").contains("Windows")) {
			// The outer quote pair wraps the whole argument to cmd /c, so the quoted script path
			// and arguments inside it survive cmd stripping the first and last quote.
			command = "cmd /c \"\"" + scriptDir + "/" +
					windowScriptName + "\" \"" + MAP_DIR + "\" \"" + category +
					"\"\"";
		} else {
			command = "sh " + scriptDir + "/" + linuxScriptName +
					" " + MAP_DIR + " " + category;
		}

		// Stays -1 when exec, reading or waiting throws.
		int exitValue = -1;

		try {
			Process process = Runtime.getRuntime().exec(command);
			InputStream inputStream = process.getInputStream();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			// Stdout is read to end of stream before waitFor so the child cannot stall on a full
			// output pipe; lines are dropped unless the debug flag is set.
			while ((line = bufferedReader.readLine()) != null) {
				if (_DEBUG_1) {
					System.out.println("[DEBUG-1] MatrixTrigger shell output: " + line);
				}
			}
			exitValue = process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (_DEBUG_1) {
			System.out.println("[DEBUG-1] MatrixTrigger shell script is done, the exitValue is " + exitValue);
		}

		return exitValue;
	}

}
