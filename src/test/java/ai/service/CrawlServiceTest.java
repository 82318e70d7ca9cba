/*
 * Saves a crawled text through CrawlService and checks the pools that hold the results. The
 * article row and its two sentence rows are linked through ai_zindex_pool. ArticlePool marks a
 * polled article as taken and, on return, stores its substitutable value. ShingleSentencePool can
 * flush and return items, look one up by id and move a sentence to a new state. The learning
 * triggers are switched on but pointed at a closed port, so saving must still succeed when no
 * control service answers. Every row carries a per-run tag and is deleted after each test.
 */
package ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceInfo;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.ArticlePool;
import ai.dao.asynchron.PooledArticle;
import ai.dao.asynchron.PooledPhrase;
import ai.dao.asynchron.ShingleSentencePool;
import ai.utils.AiGlobal;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CrawlServiceTest {

	/**
	 * Every sentence ends with TAG, so "LIKE '%TAG'" finds exactly this run's sentences.
	 */
	static final String TAG = "t" + System.nanoTime();
	static final String SOURCE = "http://crawl.test/" + TAG;

	static List<Integer> ids(String sql) throws Exception {
		List<Integer> result = new ArrayList<>();
		try (IConn conn = new Conn("aipool"); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				result.add(rs.getInt(1));
			}
		}
		return result;
	}

	static String value(String sql) throws Exception {
		try (IConn conn = new Conn("aipool"); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@AfterEach
	void removeRows() throws Exception {
		try (IConn conn = new Conn("aipool")) {
			conn.executeUpdate("DELETE FROM ai_pool_sentence WHERE sentence LIKE '%" + TAG + "'");
			// The sentence links are deleted through a join on the article before the article
			// rows, because the join needs those rows to still exist.
			conn.executeUpdate("DELETE z FROM ai_zindex_pool z JOIN ai_pool_article a ON a.tid = z.article_id WHERE a.source = '"
					+ SOURCE + "'");
			conn.executeUpdate("DELETE FROM ai_pool_article WHERE source = '" + SOURCE + "'");
		}
	}

	@Test
	void crawledArticleAndItsSentencesArePooledWhileTheTriggersReachNoService() throws Exception {
		String ctlUrl = AiServiceInfo.WSCtlUrl;
		boolean phrase = AiGlobal.IS_PHRASE_LEARNING_SENSIBLE, article = AiGlobal.IS_ARTICLE_LEARNING_SENSIBLE;
		// Port 1 on loopback gives the triggers no service to reach. The URL and both learning
		// flags are static and are restored in the finally block.
		AiServiceInfo.WSCtlUrl = "http://127.0.0.1:1/ControlService";
		AiGlobal.IS_PHRASE_LEARNING_SENSIBLE = true;
		AiGlobal.IS_ARTICLE_LEARNING_SENSIBLE = true;
		CrawlService service = new CrawlService();
		try {
			// The text splits at 。 and ！ into "第一句"+TAG and "第二句"+TAG, without the punctuation, as
			// the later getText check shows.
			assertTrue(service.saveCrawlKnowledge("第一句" + TAG + "。第二句" + TAG + "！", SOURCE));
		} finally {
			AiServiceInfo.WSCtlUrl = ctlUrl;
			AiGlobal.IS_PHRASE_LEARNING_SENSIBLE = phrase;
			AiGlobal.IS_ARTICLE_LEARNING_SENSIBLE = article;
		}
		assertTrue(service.isUrlCrawled(SOURCE));

		int tid = ids("SELECT tid FROM ai_pool_article WHERE source = '" + SOURCE + "'").get(0);
		List<Integer> sentences = ids("SELECT sentence_id FROM ai_zindex_pool WHERE article_id = " + tid + " ORDER BY sentence_id");
		// The link rows must point at exactly the tagged sentence rows, in the same order.
		assertEquals(ids("SELECT tid FROM ai_pool_sentence WHERE sentence LIKE '%" + TAG + "' ORDER BY tid"), sentences);
		assertEquals(2, sentences.size());

		// The article pool hands the new article out (taken), and a returned one waits again with its substitutable.
		ArticlePool articles = new ArticlePool(100000);
		// A batch of 100000 is large enough to include the new article; if it is missing, mine
		// stays null and getSource throws.
		Collection<PooledArticle> taken = articles.poll(100000);
		PooledArticle mine = null;
		for (PooledArticle a : taken) {
			if (a.getTid() == tid) {
				mine = a;
			}
		}
		assertEquals(SOURCE, mine.getSource());
		// learn_state is 1 while the article is taken and 0 once returned; the substitutable value
		// is read back as "0.05".
		assertEquals("1", value("SELECT learn_state FROM ai_pool_article WHERE tid = " + tid));
		assertEquals("0", value("SELECT stack_state FROM ai_pool_article WHERE tid = " + tid));
		mine.setSubstitutable(0.05);
		articles.returnItem(taken);
		assertEquals("0", value("SELECT learn_state FROM ai_pool_article WHERE tid = " + tid));
		assertEquals("0.05", value("SELECT learn_substitutable FROM ai_pool_article WHERE tid = " + tid));

		// The sentence pool: items read into memory go back on flush, a state transition moves them.
		ShingleSentencePool pool = new ShingleSentencePool(100000);
		// The polled item is returned after flush, and the tagged sentences must still show
		// shingle state 0.
		Collection<PooledPhrase> first = pool.poll(1);
		pool.flush();
		pool.returnItem(first);
		assertEquals("0", value("SELECT max(shingle_state) FROM ai_pool_sentence WHERE sentence LIKE '%" + TAG + "'"));
		assertEquals("第一句" + TAG, pool.getItem(sentences.get(0)).getText());
		// The phrase has id 0 and -1 values, yet the row with its text moves, which the next
		// assertion checks; the map {0: 5} gives the target state.
		pool.transition(Collections.singleton(new PooledPhrase(0, -1, -1, "第二句" + TAG)),
				Collections.singletonMap(0, 5));
		assertEquals("5", value("SELECT shingle_state FROM ai_pool_sentence WHERE tid = " + sentences.get(1)));
		// The transition changes shingle_state only; struct_state stays 0.
		assertEquals("0", value("SELECT struct_state FROM ai_pool_sentence WHERE tid = " + sentences.get(1)));
	}
}
