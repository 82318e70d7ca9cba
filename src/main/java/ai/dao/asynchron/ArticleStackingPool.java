package ai.dao.asynchron;

/**
 * The articles of ai_pool_article for article stacking (state column stack_state, the share left by
 * substitution in stack_substitutable).
 */
public class ArticleStackingPool extends ArticlePool {

	/**
	 * @param capacity the most articles read into memory at once
	 */
	public ArticleStackingPool(int capacity) {
		super("stack_state", "stack_substitutable", capacity);
	}
}
