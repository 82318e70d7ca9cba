package ai.dao.asynchron;

/**
 * The selected phrases of ai_pool_phrase for factor learning (state column factor_state).
 */
public class SelectedPhrasePool extends StandardCommonPhrasePool {

	/**
	 * @param capacity the most phrases read into memory at once
	 */
	public SelectedPhrasePool(int capacity) {
		super("ai_pool_phrase", "phrase", "factor_state", capacity);
	}
}
