/*
 * Takes phrases from a pool through DelayedPoolProducer and collects them in a concurrent set.
 * When more than 16 are held, it scores the batch's texts with the SingleSelectHybridTreeSelector.
 * Only keys scoring above 2.0 are returned, parsed into SubstitutionStrings. A key is set aside in
 * problematic and skipped when its text without parentheses is Chinese but is not one of the
 * batch's own texts. cleanup puts unbatched phrases back into the pool and flushes it when it is
 * persistent.
 */
package ai.learning.impl;

import ai.dao.PersistentPool;
import ai.dao.Pool;
import ai.dao.asynchron.PooledPhrase;
import ai.learning.AiGlobalLrn;
import ai.learning.parallel.DelayedPoolProducer;
import ai.learning.select.SingleSelectHybridTreeSelector;
import ai.learning.text.SubstitutionString;
import ai.learning.text.SubstutionStrings;
import ai.utils.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class AutomaticNodeGenerationProducer extends DelayedPoolProducer<SubstitutionString, PooledPhrase> {

	private static boolean _DEBUG_1 = false, _DEBUG_2 = false, _DEBUG_3 = false, _DEBUG_4 = false, _DEBUG_5 = false;

	/**
	 * When only level 1 is on, the counter prints one sample line per 1024 phrases and then resets
	 * to 0.
	 */
	private static int _DEBUG_COUNT = 0, _DEBUG_SAMPLE = 1024;

	static {
		if (AiGlobalLrn._DEBUG_LEVEL >= 5) _DEBUG_5 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 4) _DEBUG_4 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 3) _DEBUG_3 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 2) _DEBUG_2 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 1) _DEBUG_1 = true;
	}

	private SingleSelectHybridTreeSelector filter;

	private Collection<PooledPhrase> buffer;
	
	private Collection<String> problematic;

	public AutomaticNodeGenerationProducer(Pool<PooledPhrase> pool, SingleSelectHybridTreeSelector filter) {
		super(8, AiGlobalLrn.POOL_WAIT_UNIT, 64, pool);
		this.filter = filter;
		this.buffer = Collections.newSetFromMap(new ConcurrentHashMap<PooledPhrase, Boolean>());
		// Collected only so that cleanup can print it.
		problematic = new HashSet<String>();
	}

	public void init() {
		if (_DEBUG_2) System.out.println("[DEBUG-2] Comming into AutomaticNodeGenerationProducer...");
	}

	@Override
	protected Collection<SubstitutionString> delayedProduce(PooledPhrase phrase) throws Exception {
		if (_DEBUG_1) {
			if (_DEBUG_2) {
				System.out.println("\n\n--------Producer--------");
				System.out.println(String.format("[DEBUG-2]Coming into Producer with: %s", phrase.getText()));
			} else if (++_DEBUG_COUNT == _DEBUG_SAMPLE) {
				_DEBUG_COUNT = 0;
				System.out.println(String.format("[SAMPLING]Going to generate node from: %s", phrase.getText()));
			}
		}
		buffer.add(phrase);
		Set<SubstitutionString> result = new HashSet<SubstitutionString>();
		if (buffer.size() > 16) {
			Set<PooledPhrase> thisBatch = new HashSet<PooledPhrase>();
			// Copying and removing the copied phrases under the lock means each phrase goes into only
			// one batch; one added meanwhile stays for the next.
			synchronized (this) {
				thisBatch.addAll(buffer);
				buffer.removeAll(thisBatch);
			}
			if (_DEBUG_3) System.out.println("[DEBUG-3] Starting batch: " + thisBatch);
			Collection<String> pooledStr = pooledPhrasesToString(thisBatch);
			// Only the map's values, the key text paired with its score, are used below.
			Map<String, Pair<String, Double>> temp = filter.filter(pooledStr);
			for (Pair<String, Double> t : temp.values()) {
				// Strips every parenthesis, so "(ab)c" becomes "abc", giving text that can be
				// compared with the batch's phrase texts.
				String revert = t.getKey().replaceAll(Pattern.quote("("),"").replaceAll(Pattern.quote(")"), "");
				if(StringUtils.isChinese(revert) && !pooledStr.contains(revert)){
					problematic.add(revert);
					if(_DEBUG_5)System.out.println("[DEBUG-5]Repeated: " + t.getLeft());
					continue;
				}
				if (_DEBUG_1) System.out.println(String.format("[DEBUG-1] Looking at %s with score: %f", t.getKey(), t.getValue()));
				// The comparison is strict, so a score of exactly 2.0 is dropped.
				if (t.getRight() > 2.0) {
					if (_DEBUG_4) System.out.println("[DEBUG-4] Submitting: " + t.getKey());
					result.add(SubstutionStrings.parseTextRaw(t.getKey()));
				}
			}
		}
		if (_DEBUG_2) {
			System.out.println(String.format("[DEBUG-2]Leaving Producer with: %s", result));
			System.out.println("--------Producer--------");
		}
		return result;
	}

	private Collection<String> pooledPhrasesToString(Collection<PooledPhrase> buffer) {
		Set<String> result = new HashSet<String>();
		for (PooledPhrase p : buffer) {
			result.add(p.getText());
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public void cleanup() {
		// Hands phrases that never reached a batch back to the pool so they are not lost when the
		// producer stops.
		getPool().returnItem(buffer);
		// Only a PersistentPool is flushed; an IOException from the flush is printed and not
		// rethrown.
		if (getPool() instanceof PersistentPool) {
			try {
				PersistentPool<PooledPhrase> pPool = (PersistentPool<PooledPhrase>) getPool();
				if (_DEBUG_1) System.out.println("[DEBUG-1] Returning items to Keyword Pool...");
				pPool.flush();
				if (_DEBUG_1) System.out.println("[DEBUG-1] Returning items to Keyword Pool...Completed");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(_DEBUG_1) System.out.println("Problematic words: " + problematic);
		
	}

}
