/*
 * Runnable that wraps each string in a pooled phrase with length 0 and -1 in both other slots. It
 * then hands the whole set with the integer map to the stateful pool in a single transition call.
 */
package ai.mr.mapper.sql;

import ai.dao.StatefulPool;
import ai.dao.asynchron.PooledPhrase;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PoolStateLookupTransitionMapper implements Runnable {
	
	/**
	 * Not copied, so the caller's collection is read when run executes, not at construction.
	 */
	private Collection<String> data;
	private StatefulPool<PooledPhrase,Integer> pool;
	private Map<Integer,Integer> transitionMap;
	
	public PoolStateLookupTransitionMapper(Collection<String> data
			, StatefulPool<PooledPhrase,Integer> pool
			, Map<Integer,Integer> transitionMap) {
		
		this.data = data;
		this.pool = pool;
		this.transitionMap = transitionMap;
	}

	@Override
	public void run() {
		Set<PooledPhrase> phrases = new HashSet<>();
		for(String i:data) {
			PooledPhrase p = new PooledPhrase(0, -1, -1, i);
			phrases.add(p);
		}
		pool.transition(phrases, transitionMap);
	}

}
