/*
 * Checks that a producer whose batch yields nothing returns an empty result and still waits its
 * delay unit, and that the item it handed back stays in the pool. The pool is a list: poll takes
 * everything and returnItem appends. So after five produce calls the single item is back in place.
 */
package ai.learning.parallel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.dao.Pool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DelayedPoolProducerTest {

	@Test
	void aBatchThatProducesNothingWaitsAndItsItemStaysInThePool() throws Exception {
		// Must be mutable, because poll clears it and returnItem adds to it.
		List<String> items = new ArrayList<>(List.of("article"));
		Pool<String> pool = new Pool<String>() {
			public Collection<String> poll(int limit) {
				List<String> taken = new ArrayList<>(items);
				items.clear();
				return taken;
			}

			public void returnItem(String item) {
				items.add(item);
			}

			public void returnItem(Collection<String> more) {
				items.addAll(more);
			}
		};
		// as LoadArticleProducer does with an article it cannot learn: back to the pool, nothing made
		DelayedPoolProducer<String, String> producer = new DelayedPoolProducer<String, String>(8, TimeUnit.MILLISECONDS, 64, pool) {
			protected Collection<String> delayedProduce(String item) {
				getPool().returnItem(item);
				return List.of();
			}

			public void init() {
			}
		};
		// The five empty calls together must take at least five delay units.
		long start = System.nanoTime();
		for (int i = 0; i < 5; i++) {
			assertTrue(producer.produce().isEmpty());
		}
		// one unit (1 ms) each
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(5));
		assertEquals(List.of("article"), items);
	}
}
