package ai.learning.parallel;

import ai.dao.Pool;
import ai.dao.asynchron.PooledArticle;
import ai.mr.pipeline.ProducerErrorHandler;

/**
 * Prints the exception of an article producer; when it failed on a pooled article (a
 * DelayedPoolProducer.PooledItemException with a PooledArticle), the article goes back to its pool
 * and waits there again.
 */
public class ArticleProcessorErrorHandler implements ProducerErrorHandler {

	private final Pool<PooledArticle> pool;

	public ArticleProcessorErrorHandler(Pool<PooledArticle> pool) {
		this.pool = pool;
	}

	@Override
	public void handle(Exception e) {
		e.printStackTrace();
		if (e instanceof DelayedPoolProducer.PooledItemException) {
			Object item = ((DelayedPoolProducer.PooledItemException) e).getItem();
			if (item instanceof PooledArticle) {
				pool.returnItem((PooledArticle) item);
			}
		}
	}
}
