package ai.mr.pipeline;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A stage between two pipelines: the consumer of the items of one and the producer of the items of
 * the other. Consumed items wait in a queue of at most limit items (consume blocks while it is full);
 * produce() takes one of them (waiting for one when there is none) and returns produce(item).
 */
public abstract class ConnectedProducerConsumerPipeline<I, O> implements Consumer<I>, Producer<O> {

	private final BlockingQueue<I> queue;

	public ConnectedProducerConsumerPipeline(int limit) {
		this.queue = new LinkedBlockingQueue<I>(limit);
	}

	@Override
	public void consume(I item) throws Exception {
		queue.put(item);
	}

	@Override
	public Collection<O> produce() throws Exception {
		return produce(queue.take());
	}

	protected abstract Collection<O> produce(I item) throws Exception;
}
