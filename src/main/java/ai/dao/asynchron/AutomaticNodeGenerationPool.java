package ai.dao.asynchron;

/**
 * The selected phrases of ai_pool_phrase for automatic node generation (state column node_state).
 */
public class AutomaticNodeGenerationPool extends StandardCommonPhrasePool {

	/**
	 * @param capacity the most phrases read into memory at once
	 */
	public AutomaticNodeGenerationPool(int capacity) {
		super("ai_pool_phrase", "phrase", "node_state", capacity);
	}
}
