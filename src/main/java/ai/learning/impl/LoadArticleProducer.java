/*
 * Turns one pooled article into lists of substituted phrases. The article text is cut into short
 * phrases, each phrase is split by language into search-text parts, and the parts go through one
 * of two fuzzy substitution routines chosen by the approach number. For articles whose stored
 * substitutable ratio is under 0.08, the ratio is recomputed from the substituted length. If it is
 * still under 0.08, the article is handed back to the pool and nothing is produced; otherwise the
 * substitutions are filtered and emitted as a single list. cleanup flushes the pool when it is a
 * PersistentPool.
 */
package ai.learning.impl;

import ai.dao.PersistentPool;
import ai.dao.Pool;
import ai.dao.asynchron.PooledArticle;
import ai.keywords.SubstitutionUtil;
import ai.learning.AiGlobalLrn;
import ai.learning.parallel.DelayedPoolProducer;
import ai.learning.text.SubstitutionString;
import ai.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Reads an article, slices it into short phrases and substitutes keywords in
 * them. Articles whose substitution no longer shrinks them enough are returned
 * to the pool.
 */
public class LoadArticleProducer extends DelayedPoolProducer<ArrayList<SubstitutionString>, PooledArticle> {

    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;

    /**
     * Static, so shared by every producer: when _DEBUG_1 is on and _DEBUG_2 is off, one article in
     * every 1024 is printed.
     */
    private static int _DEBUG_COUNT = 0;
    private static int _DEBUG_SAMPLE = 1024;

    static {
        // Each level switches on its own flag and all lower ones; level 3, for example, sets
        // _DEBUG_1 to _DEBUG_3.
        if (AiGlobalLrn._DEBUG_LEVEL >= 5)
            _DEBUG_5 = true;
        if (AiGlobalLrn._DEBUG_LEVEL >= 4)
            _DEBUG_4 = true;
        if (AiGlobalLrn._DEBUG_LEVEL >= 3)
            _DEBUG_3 = true;
        if (AiGlobalLrn._DEBUG_LEVEL >= 2)
            _DEBUG_2 = true;
        if (AiGlobalLrn._DEBUG_LEVEL >= 1)
            _DEBUG_1 = true;

        // Runs after the level checks, so the per-article detail lines print whenever _DEBUG_1 is
        // on, whatever the level.
        _DEBUG_2 = true;
    }

    public LoadArticleProducer(Pool<PooledArticle> pool, int approach) {
        super(8, AiGlobalLrn.POOL_WAIT_UNIT, 64, pool);

        // Selects the substitution routine in delayedProduce: 2 or 4 use fuzzy substitution, 1 or
        // 3 the dictionary variant, and any other value produces no substitutions.
        this._APPROACH_UID = approach;
    }

    public void init() {
    }

    public void cleanup() {
        // Only a persistent pool is flushed; an IOException from the flush is printed and not
        // rethrown.
        if (getPool() instanceof PersistentPool) {
            try {
                PersistentPool<PooledArticle> pPool = (PersistentPool<PooledArticle>) getPool();
                if (_DEBUG_1) {
                    System.out.println("[DEBUG-1] Returning items to Sentence Pool...");
                }
                pPool.flush();
                if (_DEBUG_1) {
                    System.out.println("[DEBUG-1] Returning items to Sentence Pool...Completed");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Collection<ArrayList<SubstitutionString>> delayedProduce(PooledArticle article) throws Exception {

        Collection<ArrayList<SubstitutionString>> result = new ArrayList<ArrayList<SubstitutionString>>();

        // Termination criterion:
        // -- threshold based on substitute length check
        List<String> sentces = StringUtils.toShortPhrase(article.getArticle());
        List<String> phrases = new ArrayList<String>();
        for (String text : sentces) {
            List<String> parts = StringUtils.toSearchText(StringUtils.splitByLang(text));
            phrases.addAll(parts);
        }

        ArrayList<SubstitutionString> substituted = new ArrayList<SubstitutionString>();
        // With an unknown approach the list stays empty, so the recomputed shrinkage is 0 and the
        // new ratio is 1.0.
        if (this._APPROACH_UID == 4
                || this._APPROACH_UID == 2) {
            substituted = new ArrayList<SubstitutionString>(SubstitutionUtil.parallelFuzzySubstitution(phrases));
        } else if (this._APPROACH_UID == 3
                || this._APPROACH_UID == 1) {
            substituted = new ArrayList<SubstitutionString>(SubstitutionUtil.parallelFuzzySubstituteDict(phrases));
        }

        // Example: a 1000-character article whose substitutions total 950 characters gives
        // shrinkage 0.95 and a ratio of 0.05, so it goes back to the pool. Articles stored at 0.08
        // or more skip this check, and their ratio is not updated.
        double osubstitutable = article.getSubstitutable();
        if (osubstitutable < 0.08) {
            double subedLength = 0;
            for (SubstitutionString s : substituted)
                subedLength += s.length();
            double shrinkage = subedLength / article.getArticle().length();
            double nsubstitutable = 1.0 - shrinkage;
            article.setSubstitutable(nsubstitutable);
            if (nsubstitutable < 0.08) {
                // A ratio at or near zero means substitution made nothing shorter; the stored
                // ratio becomes the old one minus 0.1, so 0.05 becomes -0.05.
                if (nsubstitutable < 0.0000001) {
                    article.setSubstitutable(osubstitutable - 0.1);
                }
                getPool().returnItem(article);
                // An empty set means this article produces no output in this round.
                return new HashSet<ArrayList<SubstitutionString>>();
            }
        }

        // Statistics: string statistics
        if (_DEBUG_1) {
            if (_DEBUG_2) {
                System.out.println(String.format("[DEBUG-2] Going to read article: %d with shrinkage of %f after substitution", article.getTid(), article.getSubstitutable()));
                System.out.println(String.format("--------  As: %s ... ... from [%s]", article.getArticle().substring(0, Math.min(128, article.getArticle().length())), article.getSource()));
            } else if (++_DEBUG_COUNT == _DEBUG_SAMPLE) {
                _DEBUG_COUNT = 0;
                System.out.println(String.format("[SAMPLING]Going to read article: %d with shrinkage of %f after substitution", article.getTid(), article.getSubstitutable()));
            }
        }

        substituted = filter(substituted);
        // Arrays.asList wraps the filtered list as a fixed-size, one-element collection.
        result = Arrays.asList(substituted);
        return result;
    }

    public ArrayList<SubstitutionString> filter(List<SubstitutionString> substituted) {
        return new ArrayList<SubstitutionString>(SubstitutionUtil.filter(substituted));
    }

    private int _APPROACH_UID;
}
