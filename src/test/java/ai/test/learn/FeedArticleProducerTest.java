package ai.test.learn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** The producer hands out its one batch; a later produce that waits holds up no one. */
class FeedArticleProducerTest {

	@Test
	void aLaterProduceDoesNotHoldUpWaitUntilProduced() throws Exception {
		FeedArticleProducer producer = new FeedArticleProducer("测试是检查。");
		assertEquals(1, producer.produce().size());
		Thread later = new Thread(() -> {
			try {
				producer.produce();
			} catch (Exception e) {
			}
		});
		later.start();
		try {
			while (later.getState() != Thread.State.TIMED_WAITING) {
				Thread.sleep(10);
			}
			assertTimeoutPreemptively(Duration.ofSeconds(5), producer::waitUntilProduced);
		} finally {
			later.interrupt();
		}
	}
}
