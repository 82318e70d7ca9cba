package ai.core;

import ai.dao.DBInfo;

import java.util.HashMap;

/**
 * The databases of the program, by the names the code gives them.
 */
public class AiGlobalDB {
	public static String defaultDB = "ai";
	public static String temporaryDB = "aitmp";
	public static boolean isTransactionSupported = true;
	public static int POOL_RETRY_TIME = 3;
	public static long POOL_RETRY_INTERVAL = 5; // seconds

	public static HashMap<String, DBInfo> dbinfos = new HashMap<String, DBInfo>();
	public static AiGlobalDB global = new AiGlobalDB();

	static {
		dbinfos.put("ai", new DBInfo("ai", "landingbj"));
		dbinfos.put("aitmp", new DBInfo("aitmp", "aitmp"));
		dbinfos.put("aipool", new DBInfo("aipool", "aipool"));
	}
}
