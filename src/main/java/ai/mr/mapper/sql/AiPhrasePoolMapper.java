/*
 * Thread that parses each phrase and adds the results to a persistent pool, keeping only entries
 * not already present.
 */
package ai.mr.mapper.sql;

import ai.dao.PersistentPool;
import ai.dao.asynchron.PooledPhrase;
import ai.learning.text.SubstitutionString;
import ai.learning.text.SubstutionStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AiPhrasePoolMapper extends Thread{
    private Collection<String> phrases;
    private PersistentPool<PooledPhrase> phrasePool;

    public AiPhrasePoolMapper(Collection<String> phrases, PersistentPool<PooledPhrase> phrasePool){
        // The phrases are copied here, so later changes to the caller's collection do not affect
        // what run stores.
        this.phrases = new ArrayList<>(phrases);
        this.phrasePool = phrasePool;
    }

    @Override
    public void run() {
        List<PooledPhrase> engBatch = new ArrayList<>();
        List<PooledPhrase> zhBatch = new ArrayList<>();
        for(String s: phrases){
            SubstitutionString parsed = SubstutionStrings.parseTextRaw(s);
            // Each entry records the parsed length and full string, with -1 in both other slots.
            engBatch.add(new PooledPhrase(parsed.length(), -1, -1, parsed.toFullString()));
        }
        phrasePool.putIfAbsent(engBatch);
        phrasePool.putIfAbsent(zhBatch);
    }
}
