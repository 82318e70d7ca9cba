package ai.dao;

import java.io.IOException;
import java.util.Collection;

/**
 * A pool kept in storage.
 */
public interface PersistentPool<P> extends Pool<P> {

	/**
	 * Gives the items the pool holds in memory, and has not handed out, back to the storage.
	 */
	void flush() throws IOException;

	/**
	 * Stores the items that are not in the pool yet.
	 */
	void putIfAbsent(Collection<P> items);
}
