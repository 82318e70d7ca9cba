package ai.learning.parallel;

import ai.dao.asynchron.PooledPhrase;
import ai.dao.asynchron.StandardCommonPhrasePool;
import ai.keywords.SubstitutionUtil;
import ai.learning.AiGlobalLrn;
import ai.learning.text.SubstitutionString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Takes sentences from a pool and substitutes the node names in them by the nodes' uids
 * (SubstitutionUtil.parallelFuzzySubstitution); a sentence naming two different nodes or more is
 * produced, the others make nothing.
 */
public class StructuredSentenceSubstitutionProducer extends DelayedPoolProducer<SubstitutionString, PooledPhrase> {

	public StructuredSentenceSubstitutionProducer(StandardCommonPhrasePool pool) {
		super(8, AiGlobalLrn.POOL_WAIT_UNIT, 64, pool);
	}

	public void init() {
	}

	@Override
	protected Collection<SubstitutionString> delayedProduce(PooledPhrase sentence) throws Exception {
		List<SubstitutionString> result = new ArrayList<SubstitutionString>();
		if (sentence.getText() == null) {
			return result;
		}
		SubstitutionString substituted = SubstitutionUtil.parallelFuzzySubstitution(
				Collections.singletonList(sentence.getText())).get(0);
		if (new HashSet<Integer>(substituted.getSubsitutionPositions().values()).size() >= 2) {
			result.add(substituted);
		}
		return result;
	}
}
