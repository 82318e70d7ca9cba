package ai.client;

import ai.utils.ServiceInfoConfig;

/**
 * The addresses of the services, from the settings. The G set is the same services as seen by the
 * services themselves.
 */
public class AiServiceInfo {
	public static String WSUniUrl = ServiceInfoConfig.get("WSUniUrl");
	public static String WSCtlUrl = ServiceInfoConfig.get("WSCtlUrl");
	public static String WSKngUrl = ServiceInfoConfig.get("WSKngUrl");
	public static String WSLrnUrl = ServiceInfoConfig.get("WSLrnUrl");
	public static String WSSmaUrl = ServiceInfoConfig.get("WSSmaUrl");
	public static String WSUiUrl = ServiceInfoConfig.get("WSUiUrl");
	public static String GWSUniUrl = ServiceInfoConfig.get("GWSUniUrl");
	public static String GWSLrnUrl = ServiceInfoConfig.get("GWSLrnUrl");
}
