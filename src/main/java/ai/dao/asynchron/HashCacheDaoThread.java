package ai.dao.asynchron;

/**
 * The thread writing a HashCacheDao's cached objects to the database; myCount counts its idle passes.
 */
public class HashCacheDaoThread extends Thread {
	protected int myCount;
}
