/*
 * Checks ThreadedProducerConsumerPipeline by connecting one producer and one or more consumers,
 * then starting and stopping it. Three things are tested: every produced item reaches each
 * consumer exactly once and a second start() changes nothing; an exception thrown by produce()
 * goes to the registered handler; and stop() ends every thread, even one blocked inside produce(),
 * running cleanup once. Threads are counted by a name prefix made from the pipeline's class and
 * identity hash. With third constructor argument 4 the test expects four threads, and with 8 it
 * expects eight.
 */
package ai.mr.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadedProducerConsumerPipelineTest {

	/** Hands out 0 .. count-1, three at a time, then nothing. */
	static class CountingProducer implements Producer<Integer> {
		final int count;
		/**
		 * getAndIncrement hands each number out once even if several threads call produce() at the
		 * same time.
		 */
		final AtomicInteger next = new AtomicInteger();
		final AtomicInteger inits = new AtomicInteger();
		final AtomicInteger cleanups = new AtomicInteger();

		CountingProducer(int count) {
			this.count = count;
		}

		public void init() {
			inits.incrementAndGet();
		}

		public Collection<Integer> produce() throws Exception {
			List<Integer> items = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				// With count 500, the 167th call takes 498, 499 and 500 and keeps only the first
				// two; later calls return empty lists.
				int n = next.getAndIncrement();
				if (n < count) {
					items.add(n);
				}
			}
			// An empty batch sleeps 10 ms, so a producer that has run out does not loop back at
			// once.
			if (items.isEmpty()) {
				TimeUnit.MILLISECONDS.sleep(10);
			}
			return items;
		}

		public void cleanup() {
			cleanups.incrementAndGet();
		}
	}

	static class RecordingConsumer implements Consumer<Integer> {
		/**
		 * computeIfAbsent on a ConcurrentHashMap counts each item without lost updates while
		 * several consumer threads write.
		 */
		final Map<Integer, AtomicInteger> seen = new ConcurrentHashMap<>();
		final AtomicInteger total = new AtomicInteger();
		final AtomicInteger inits = new AtomicInteger();
		final AtomicInteger cleanups = new AtomicInteger();

		public void init() {
			inits.incrementAndGet();
		}

		public void consume(Integer item) {
			seen.computeIfAbsent(item, k -> new AtomicInteger()).incrementAndGet();
			total.incrementAndGet();
		}

		public void cleanup() {
			cleanups.incrementAndGet();
		}
	}

	/**
	 * Finds live threads whose names start with the pipeline's simple class name, its identity
	 * hash and a dash; the assertions expect the pipeline's threads to carry that prefix.
	 */
	static List<Thread> threadsOf(Object pipeline) {
		String prefix = pipeline.getClass().getSimpleName() + "-" + System.identityHashCode(pipeline) + "-";
		List<Thread> result = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith(prefix) && t.isAlive()) {
				result.add(t);
			}
		}
		return result;
	}

	/**
	 * Polls every 5 ms for up to ten seconds and returns silently on timeout, so the assertions
	 * that follow report any shortfall.
	 */
	static void waitFor(AtomicInteger value, int expected) throws InterruptedException {
		long end = System.currentTimeMillis() + 10_000;
		while (value.get() < expected && System.currentTimeMillis() < end) {
			TimeUnit.MILLISECONDS.sleep(5);
		}
	}

	@Test
	void everyItemReachesEveryConsumerOnceAndStartWorksOnce() throws Exception {
		ThreadedProducerConsumerPipeline<Integer> pipeline = new ThreadedProducerConsumerPipeline<>(1, 1, 4, 5);
		CountingProducer producer = new CountingProducer(500);
		RecordingConsumer first = new RecordingConsumer();
		RecordingConsumer second = new RecordingConsumer();
		pipeline.connect(producer);
		pipeline.connect(first);
		pipeline.connect(second);

		pipeline.start();
		int threads = threadsOf(pipeline).size();
		// The second start must add no threads and must not call init again, as the next four
		// assertions check.
		pipeline.start();
		assertEquals(4, threads);
		assertEquals(threads, threadsOf(pipeline).size());
		assertEquals(1, producer.inits.get());
		assertEquals(1, first.inits.get());

		// The test waits until both consumers have every item, because stop() ends the threads
		// that deliver them.
		waitFor(first.total, 500);
		waitFor(second.total, 500);
		pipeline.stop();

		for (RecordingConsumer c : new RecordingConsumer[] { first, second }) {
			assertEquals(500, c.total.get());
			assertEquals(500, c.seen.size());
			for (AtomicInteger n : c.seen.values()) {
				assertEquals(1, n.get());
			}
			assertEquals(1, c.cleanups.get());
		}
		assertEquals(1, producer.cleanups.get());
	}

	@Test
	void producerExceptionsReachTheHandler() throws Exception {
		Exception failure = new IllegalStateException("broken item");
		ThreadedProducerConsumerPipeline<Integer> pipeline = new ThreadedProducerConsumerPipeline<>(1, 1, 2, 10);
		pipeline.connect(new Producer<Integer>() {
			final AtomicInteger calls = new AtomicInteger();

			public void init() {
			}

			public Collection<Integer> produce() throws Exception {
				// Only the first call throws; later calls sleep and return null, which the test
				// expects the pipeline to take without another report.
				if (calls.incrementAndGet() == 1) {
					throw failure;
				}
				TimeUnit.MILLISECONDS.sleep(10);
				return null;
			}

			public void cleanup() {
			}
		});
		pipeline.connect(new RecordingConsumer());
		List<Exception> handled = new ArrayList<>();
		CountDownLatch reported = new CountDownLatch(1);
		pipeline.registerProducerErrorHandler(e -> {
			handled.add(e);
			reported.countDown();
		});

		pipeline.start();
		// The handler runs on a pipeline thread, so the latch is awaited before reading handled.
		assertTrue(reported.await(10, TimeUnit.SECONDS));
		pipeline.stop();
		assertEquals(1, handled.size());
		assertSame(failure, handled.get(0));
	}

	@Test
	void stopEndsEveryThreadEvenOfABlockedProducer() throws Exception {
		ThreadedProducerConsumerPipeline<Integer> pipeline = new ThreadedProducerConsumerPipeline<>(3, 1, 8, 10);
		CountDownLatch blocked = new CountDownLatch(1);
		pipeline.connect(new Producer<Integer>() {
			public void init() {
			}

			public Collection<Integer> produce() throws Exception {
				blocked.countDown();
				// Ends only by interruption, so the thread count can drop to zero only if stop()
				// interrupts it.
				TimeUnit.DAYS.sleep(1);
				return null;
			}

			public void cleanup() {
			}
		});
		RecordingConsumer consumer = new RecordingConsumer();
		pipeline.connect(consumer);
		List<Exception> handled = new ArrayList<>();
		pipeline.registerProducerErrorHandler(handled::add);

		pipeline.start();
		assertTrue(blocked.await(10, TimeUnit.SECONDS));
		assertEquals(8, threadsOf(pipeline).size());
		pipeline.stop();
		// Zero right after stop() returns means stop() waits for the threads to end.
		assertEquals(0, threadsOf(pipeline).size());
		assertEquals(1, consumer.cleanups.get());
		assertTrue(handled.isEmpty(), "the interrupt of stop() is no error");
		// A second stop() must not run consumer cleanup again.
		pipeline.stop();
		assertEquals(1, consumer.cleanups.get());
	}
}
