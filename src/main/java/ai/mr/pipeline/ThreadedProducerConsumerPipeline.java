package ai.mr.pipeline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A pipeline run by threads: threadCount threads are split between the producers and the consumers
 * as producerShare to consumerShare (at least one thread each, and at least one per producer). A
 * producer thread calls produce() of its producer again and again and puts the items into a queue of
 * at most queueCapacity items (waiting while it is full); a consumer thread takes an item from the
 * queue and hands it to every consumer in turn. init() of every stage runs once in start(), cleanup()
 * once in stop(). An exception of produce() goes to the registered handler, one of consume() is
 * printed; either way the thread goes on.
 */
public class ThreadedProducerConsumerPipeline<T> implements ProducerConsumerPipeline<T> {

	/**
	 * How long an idle consumer thread waits for an item before it looks whether the producers have
	 * ended.
	 */
	private static final long CONSUMER_POLL_MILLIS = 100;

	private final int producerThreadCount;
	private final int consumerThreadCount;
	private final BlockingQueue<T> queue;

	private final List<Producer<T>> producers = new ArrayList<Producer<T>>();
	private final List<Consumer<T>> consumers = new ArrayList<Consumer<T>>();
	private volatile ProducerErrorHandler errorHandler;

	private final List<Thread> producerThreads = new ArrayList<Thread>();
	private final List<Thread> consumerThreads = new ArrayList<Thread>();

	private boolean started = false;
	private boolean producersCleaned = false;
	private boolean consumersCleaned = false;
	/** Set by stop(): the producer threads end. */
	private volatile boolean stopping = false;
	/** Cleared by stop() once the producer threads have ended: the consumer threads end when the queue is empty. */
	private volatile boolean producing = true;

	public ThreadedProducerConsumerPipeline(int producerShare, int consumerShare, int threadCount, int queueCapacity) {
		int shares = Math.max(1, producerShare + consumerShare);
		int forProducers = Math.max(1, (int) Math.round((double) threadCount * producerShare / shares));
		this.producerThreadCount = forProducers;
		this.consumerThreadCount = Math.max(1, threadCount - forProducers);
		this.queue = new LinkedBlockingQueue<T>(queueCapacity);
	}

	@Override
	public synchronized void connect(Producer<T> producer) {
		producers.add(producer);
	}

	@Override
	public synchronized void connect(Consumer<T> consumer) {
		consumers.add(consumer);
	}

	@Override
	public void registerProducerErrorHandler(ProducerErrorHandler handler) {
		this.errorHandler = handler;
	}

	@Override
	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;

		for (Producer<T> p : producers) {
			p.init();
		}
		for (Consumer<T> c : consumers) {
			c.init();
		}

		for (int i = 0; i < consumerThreadCount; i++) {
			consumerThreads.add(newThread(new ConsumerLoop(), "consumer-" + i));
		}
		if (!producers.isEmpty()) {
			int count = Math.max(producerThreadCount, producers.size());
			for (int i = 0; i < count; i++) {
				producerThreads.add(newThread(new ProducerLoop(producers.get(i % producers.size())), "producer-" + i));
			}
		}
		for (Thread t : consumerThreads) {
			t.start();
		}
		for (Thread t : producerThreads) {
			t.start();
		}
	}

	/**
	 * May be called again after an interruption; it then goes on where it stopped. Does nothing for a
	 * pipeline that was never started.
	 */
	@Override
	public void stop() throws InterruptedException {
		synchronized (this) {
			if (!started) {
				return;
			}
		}
		stopping = true;
		for (Thread t : producerThreads) {
			t.interrupt();
		}
		for (Thread t : producerThreads) {
			t.join();
		}
		synchronized (this) {
			if (!producersCleaned) {
				producersCleaned = true;
				for (Producer<T> p : producers) {
					p.cleanup();
				}
			}
		}

		producing = false;
		for (Thread t : consumerThreads) {
			t.join();
		}
		synchronized (this) {
			if (!consumersCleaned) {
				consumersCleaned = true;
				for (Consumer<T> c : consumers) {
					c.cleanup();
				}
			}
		}
	}

	private Thread newThread(Runnable loop, String name) {
		Thread t = new Thread(loop, getClass().getSimpleName() + "-" + System.identityHashCode(this) + "-" + name);
		t.setDaemon(true);
		return t;
	}

	private class ProducerLoop implements Runnable {

		private final Producer<T> producer;

		ProducerLoop(Producer<T> producer) {
			this.producer = producer;
		}

		@Override
		public void run() {
			while (!stopping) {
				Collection<T> items;
				try {
					items = producer.produce();
				} catch (Exception e) {
					// An exception while stopping (the interrupt of stop()) only ends the thread.
					if (stopping) {
						break;
					}
					ProducerErrorHandler handler = errorHandler;
					if (handler != null) {
						handler.handle(e);
					} else {
						e.printStackTrace();
					}
					continue;
				}
				if (items == null) {
					continue;
				}
				for (T item : items) {
					put(item);
				}
			}
		}

		/**
		 * Items already produced are not dropped: an interrupt of stop() while the queue is full
		 * waits again, as the consumers go on taking items until the producers have ended.
		 */
		private void put(T item) {
			while (true) {
				try {
					queue.put(item);
					return;
				} catch (InterruptedException e) {
					// stop() interrupts only once per call; wait again for room.
				}
			}
		}
	}

	private class ConsumerLoop implements Runnable {

		@Override
		public void run() {
			while (true) {
				T item;
				try {
					item = queue.poll(CONSUMER_POLL_MILLIS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					continue;
				}
				if (item == null) {
					if (!producing) {
						break;
					}
					continue;
				}
				for (Consumer<T> c : consumers) {
					try {
						c.consume(item);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
