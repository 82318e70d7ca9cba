package ai.dao.asynchron;

/**
 * The sentences of ai_pool_sentence for node-set extraction (state column nodeset_state).
 */
public class NodesetSentencePool extends StandardCommonPhrasePool {

	/**
	 * @param capacity the most sentences read into memory at once
	 */
	public NodesetSentencePool(int capacity) {
		super("ai_pool_sentence", "sentence", "nodeset_state", capacity);
	}
}
