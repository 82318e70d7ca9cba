package ai.learning.parallel;

import ai.dao.Pool;
import ai.dao.asynchron.PooledPhrase;
import ai.mr.pipeline.ProducerErrorHandler;

/**
 * Prints the exception of a phrase (or sentence) producer; when it failed on a pooled phrase (a
 * DelayedPoolProducer.PooledItemException with a PooledPhrase), the phrase goes back to its pool
 * and waits there again.
 */
public class PooledPhraseProcessorErrorHandler implements ProducerErrorHandler {

	private final Pool<PooledPhrase> pool;

	public PooledPhraseProcessorErrorHandler(Pool<PooledPhrase> pool) {
		this.pool = pool;
	}

	@Override
	public void handle(Exception e) {
		e.printStackTrace();
		if (e instanceof DelayedPoolProducer.PooledItemException) {
			Object item = ((DelayedPoolProducer.PooledItemException) e).getItem();
			if (item instanceof PooledPhrase) {
				pool.returnItem((PooledPhrase) item);
			}
		}
	}
}
