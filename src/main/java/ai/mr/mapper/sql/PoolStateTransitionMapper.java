/*
 * Runnable that fetches each id's phrase from the database pool and passes those found, with the
 * transition map, to the pool in a single transition call.
 */
package ai.mr.mapper.sql;

import ai.dao.asynchron.DBPool;
import ai.dao.asynchron.PooledPhrase;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PoolStateTransitionMapper implements Runnable {

	private DBPool<PooledPhrase,Integer> pool;
	/**
	 * Not copied, so the ids are read at run time.
	 */
	private Collection<Integer> ids;
	private Map<Integer,Integer> transitions;
	
	public PoolStateTransitionMapper(DBPool<PooledPhrase,Integer> pool
			, Collection<Integer> ids
			, Map<Integer,Integer> transitions) {
		
		this.pool = pool;
		this.ids = ids;
		this.transitions = transitions;
	}

	@Override
	public void run() {
		Set<PooledPhrase> identifiedPhrases = new HashSet<>();
		for(Integer i:ids) {
			PooledPhrase p = pool.getItem(i);
			// Ids with no phrase are dropped silently. If none are found, an empty set is still
			// passed to transition.
			if(p!=null) {
				identifiedPhrases.add(p);
			}
		}
		pool.transition(identifiedPhrases, transitions);
	}
	
}
