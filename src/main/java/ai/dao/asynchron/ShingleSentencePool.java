package ai.dao.asynchron;

/**
 * The sentences of ai_pool_sentence for k-shingle learning (state column shingle_state).
 */
public class ShingleSentencePool extends StandardCommonPhrasePool {

	/**
	 * @param capacity the most sentences read into memory at once
	 */
	public ShingleSentencePool(int capacity) {
		super("ai_pool_sentence", "sentence", "shingle_state", capacity);
	}
}
