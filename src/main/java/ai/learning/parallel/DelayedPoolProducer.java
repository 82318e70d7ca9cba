package ai.learning.parallel;

import ai.dao.PersistentPool;
import ai.dao.Pool;
import ai.mr.pipeline.Producer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A producer over a pool: produce() takes at most batch items from the pool and returns what
 * delayedProduce makes of them. When the pool has none, produce() waits (1, 2, 4, ... up to
 * maxBackoff units, longer after each empty try) and returns nothing; when delayedProduce made
 * nothing of the items (e.g. gave them back to the pool), it waits one unit before it returns.
 * When delayedProduce throws for an item, the other items of the batch go back to the pool and
 * produce() throws a {@link PooledItemException} with that item; when it is interrupted, the whole
 * batch goes back and the InterruptedException is thrown.
 */
public abstract class DelayedPoolProducer<O, P> implements Producer<O> {

	/**
	 * The exception of delayedProduce, with the item it was made for.
	 */
	public static class PooledItemException extends Exception {

		private static final long serialVersionUID = 1L;

		private final Object item;

		public PooledItemException(Object item, Exception cause) {
			super(cause);
			this.item = item;
		}

		public Object getItem() {
			return item;
		}
	}

	private final int batch;
	private final TimeUnit unit;
	private final int maxBackoff;
	private final Pool<P> pool;
	private volatile int backoff = 1;

	public DelayedPoolProducer(int batch, TimeUnit unit, int maxBackoff, Pool<P> pool) {
		this.batch = batch;
		this.unit = unit;
		this.maxBackoff = maxBackoff;
		this.pool = pool;
	}

	protected Pool<P> getPool() {
		return pool;
	}

	@Override
	public Collection<O> produce() throws Exception {
		List<P> items = new ArrayList<P>(pool.poll(batch));
		Collection<O> result = new ArrayList<O>();
		if (items.isEmpty()) {
			int wait = backoff;
			backoff = Math.min(wait * 2, maxBackoff);
			unit.sleep(wait);
			return result;
		}
		backoff = 1;
		for (int i = 0; i < items.size(); i++) {
			try {
				Collection<O> produced = delayedProduce(items.get(i));
				if (produced != null) {
					result.addAll(produced);
				}
			} catch (InterruptedException e) {
				// Interrupted (the pipeline stops): the whole batch waits in the pool again.
				pool.returnItem(items);
				throw e;
			} catch (Exception e) {
				// Nothing of this batch is returned, so the items done before it are done again later.
				List<P> others = new ArrayList<P>(items);
				others.remove(i);
				pool.returnItem(others);
				throw new PooledItemException(items.get(i), e);
			}
		}
		if (result.isEmpty()) {
			unit.sleep(1);
		}
		return result;
	}

	protected abstract Collection<O> delayedProduce(P item) throws Exception;

	/**
	 * Items read into the memory of a persistent pool and not handed out wait in it again.
	 */
	@Override
	public void cleanup() {
		if (pool instanceof PersistentPool) {
			try {
				((PersistentPool<?>) pool).flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
