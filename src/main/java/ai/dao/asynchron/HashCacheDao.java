package ai.dao.asynchron;

/**
 * A DAO that caches its objects in hash maps and has a HashCacheDaoThread write them to the database.
 */
public abstract class HashCacheDao {
}
