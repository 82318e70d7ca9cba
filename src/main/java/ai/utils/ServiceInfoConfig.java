package ai.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <p>
 * ServiceInfoConfig: the deployment's settings, read once from service.properties on the classpath.
 * A system property of the same name overrides a value of the file.
 * </p>
 */
public class ServiceInfoConfig {

	private static final String CONFIG_FILE = "/service.properties";

	private static Properties props;

	public static synchronized void init() {
		if (props != null) {
			return;
		}
		Properties p = new Properties();
		try (InputStream in = ServiceInfoConfig.class.getResourceAsStream(CONFIG_FILE)) {
			if (in != null) {
				p.load(new java.io.InputStreamReader(in, "UTF-8"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		props = p;
	}

	public static String get(String key) {
		init();
		return System.getProperty(key, props.getProperty(key));
	}

	/**
	 * The folder of the given name inside the data folder (setting "data.dir").
	 */
	public static String getDataDir(String name) {
		return new File(get("data.dir"), name).getAbsolutePath();
	}

	public static String getDiagnoseTruthFile() {
		return get("diagnose.truth.file");
	}

	public static String getLicenseName() {
		return get("license.name");
	}
}
