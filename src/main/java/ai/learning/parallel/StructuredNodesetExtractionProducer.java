package ai.learning.parallel;

import ai.dao.asynchron.PooledPhrase;
import ai.dao.asynchron.StandardCommonPhrasePool;
import ai.index.DictZindex;
import ai.keywords.SubstitutionUtil;
import ai.learning.AiGlobalLrn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Takes sentences from a pool and finds the dictionary words in them
 * (SubstitutionUtil.parallelFuzzySubstituteDict). A sentence with two different words or more is
 * produced as (its dids, each once, in the order of the text; did -&gt; the lowest uid of the nodes
 * indexed under it, for the dids some node holds, DictZindex); the others make nothing.
 */
public class StructuredNodesetExtractionProducer
		extends DelayedPoolProducer<Pair<Collection<Integer>, Map<Integer, Integer>>, PooledPhrase> {

	private final DictZindex lookup = new DictZindex();

	public StructuredNodesetExtractionProducer(StandardCommonPhrasePool pool) {
		super(8, AiGlobalLrn.POOL_WAIT_UNIT, 64, pool);
	}

	public void init() {
	}

	@Override
	protected Collection<Pair<Collection<Integer>, Map<Integer, Integer>>> delayedProduce(PooledPhrase sentence) throws Exception {
		List<Pair<Collection<Integer>, Map<Integer, Integer>>> result = new ArrayList<Pair<Collection<Integer>, Map<Integer, Integer>>>();
		if (sentence.getText() == null) {
			return result;
		}
		List<Integer> dids = new ArrayList<Integer>();
		for (Integer did : SubstitutionUtil.parallelFuzzySubstituteDict(Collections.singletonList(sentence.getText())).get(0)
				.getSubsitutionPositions().values()) {
			if (!dids.contains(did)) {
				dids.add(did);
			}
		}
		if (dids.size() >= 2) {
			result.add(new ImmutablePair<Collection<Integer>, Map<Integer, Integer>>(dids, lookup.getNidByDid(dids)));
		}
		return result;
	}
}
