package ai.dao.asynchron;

/**
 * The sentences of ai_pool_sentence for structure learning (state column struct_state).
 */
public class StructureSentencePool extends StandardCommonPhrasePool {

	/**
	 * @param capacity the most sentences read into memory at once
	 */
	public StructureSentencePool(int capacity) {
		super("ai_pool_sentence", "sentence", "struct_state", capacity);
	}
}
