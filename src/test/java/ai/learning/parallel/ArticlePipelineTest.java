/*
 * Checks how text is turned into node and dictionary substitutions, first through the article
 * loading pipeline and then by calling the substitution helpers directly. The fixtures add two
 * user dictionary words and three thyroid nodes, two named after the words and one whose name is
 * built from the run's tag. The pipeline case stores a crawled article, parks every other article
 * waiting for learning, and runs the loader into a connected stage. It then reads the first batch
 * that reaches that stage and the article's learn_state. remove deletes the nodes, only the words
 * this class added, and the pool rows of the article's source.
 */
package ai.learning.parallel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceInfo;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.ArticlePool;
import ai.dao.asynchron.PooledArticle;
import ai.dao.store.DictRepository;
import ai.index.DictZindex;
import ai.keywords.SubstitutionUtil;
import ai.learning.impl.LoadArticleProducer;
import ai.learning.text.SubstitutionString;
import ai.learning.text.SubstutionStrings;
import ai.mr.pipeline.ConnectedProducerConsumerPipeline;
import ai.mr.pipeline.ProducerConsumerPipeline;
import ai.mr.pipeline.ThreadedProducerConsumerPipeline;
import ai.service.CrawlService;
import ai.service.UniService;
import ai.utils.AiGlobal;

import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArticlePipelineTest {

	/**
	 * System.nanoTime makes the tag differ from run to run, so the source and the node name N3 do
	 * not meet rows left by earlier runs.
	 */
	static final String TAG = "t" + System.nanoTime();
	static final String SOURCE = "http://article.test/" + TAG;
	/** Words of the user dictionary and names of thyroid nodes. */
	static final String W1 = "囊实性结节", W2 = "弹性成像";
	/** A node whose name is matched fuzzily (case, width, spaces). */
	static final String N3 = TAG.toUpperCase() + "Q";

	static final UniService uni = new UniService();
	/**
	 * Holds only the words that were unknown before store ran, so remove never deletes a word that
	 * existed beforehand.
	 */
	static final List<String> addedWords = new ArrayList<>();
	static int did1, did2, uid1, uid2, uid3;

	/**
	 * Returns the first column of the first row, or null when the query finds no row; the
	 * connection and result set are closed either way.
	 */
	static String value(String db, String sql) throws Exception {
		try (IConn conn = new Conn(db); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** On the database db, the default one (aidata) when db is null. */
	static void sql(String db, String... statements) throws Exception {
		// The statements run in order on one connection, which is closed after the last one or
		// after the first that throws.
		try (IConn conn = db == null ? new Conn() : new Conn(db)) {
			for (String s : statements) {
				conn.executeUpdate(s);
			}
		}
	}

	static int node(String name) {
		// addVertex returns the new node's id as text; the run's tag goes into the description.
		return Integer.parseInt(uni.addVertex("thyroid", "<params><name>" + name + "</name><desc>" + TAG + "</desc></params>"));
	}

	/** Words first, so that the nodes' names are indexed under them. */
	@BeforeAll
	static void store() throws Exception {
		DictRepository repo = new DictRepository();
		for (String w : Arrays.asList(W1, W2)) {
			// A negative id means the word is not in the dictionary yet.
			if (repo.bind("*").getId(w) < 0) {
				addedWords.add(w);
			}
		}
		// The service takes the words as a JSON array and answers "success" when it stores them.
		assertEquals("success", uni.addUserDictWords("[\"" + W1 + "\",\"" + W2 + "\"]"));
		did1 = repo.bind("*").getId(W1);
		did2 = repo.bind("*").getId(W2);
		uid1 = node(W1);
		uid2 = node(W2);
		uid3 = node(N3);
		// A failed node insert would show up here and not as a confusing substitution check later.
		assertTrue(uid1 > 0 && uid2 > 0 && uid3 > 0);
	}

	@AfterAll
	static void remove() throws Exception {
		// An id of 0 means the node was never created, for example when store stopped part way.
		for (int uid : new int[] { uid1, uid2, uid3 }) {
			if (uid > 0) {
				uni.deleteVertex(Integer.toString(uid));
			}
		}
		for (String w : addedWords) {
			// The index rows are found through a join on the word's row, so they must be deleted
			// while that row still exists.
			sql(null, "DELETE u FROM ai_unindex_dict u JOIN ai_dict_userch d ON u.sub_dict_table_index = 3"
					+ " AND u.sub_id_in_table = d.id WHERE d.word = '" + w + "'",
					"DELETE FROM ai_dict_userch WHERE word = '" + w + "'");
		}
		// Sentences go first and articles last, because the first two statements find their rows
		// through the article with this source.
		sql("aipool", "DELETE FROM ai_pool_sentence WHERE tid IN (SELECT z.sentence_id FROM ai_zindex_pool z"
				+ " JOIN ai_pool_article a ON a.tid = z.article_id WHERE a.source = '" + SOURCE + "')",
				"DELETE z FROM ai_zindex_pool z JOIN ai_pool_article a ON a.tid = z.article_id WHERE a.source = '" + SOURCE + "'",
				"DELETE FROM ai_pool_article WHERE source = '" + SOURCE + "'");
	}

	@Test
	void crawledArticleIsLoadedAndItsSubstitutionReachesTheNextStage() throws Exception {
		String ctlUrl = AiServiceInfo.WSCtlUrl;
		// The control service URL points at local port 1 for this call only and is restored in the
		// finally block whatever happens.
		AiServiceInfo.WSCtlUrl = "http://127.0.0.1:1/ControlService";
		try {
			// The text holds two sentences, ended by "。" and "！"; the batch checked below has one
			// entry per sentence.
			assertTrue(new CrawlService().saveCrawlKnowledge(W1 + "做" + W2 + "。医生说" + W1 + "很小！", SOURCE));
		} finally {
			AiServiceInfo.WSCtlUrl = ctlUrl;
		}
		int tid = Integer.parseInt(value("aipool", "SELECT tid FROM ai_pool_article WHERE source = '" + SOURCE + "'"));

		// Only this article waits for learning while the pipeline runs.
		List<Integer> waiting = new ArrayList<>();
		try (IConn conn = new Conn("aipool");
				ResultSet rs = conn.createStatement().executeQuery("SELECT tid FROM ai_pool_article WHERE learn_state = 0 AND tid <> " + tid)) {
			while (rs.next()) {
				waiting.add(rs.getInt(1));
			}
		}
		// A list such as [12, 15] becomes "12,15"; an empty list becomes "0" so that the IN list
		// below is never empty.
		String others = waiting.isEmpty() ? "0" : waiting.toString().replaceAll("[\\[\\] ]", "");
		// Articles parked at state 9 are not waiting for learning, so the loader can take only
		// this article; the finally block sets them back to 0.
		sql("aipool", "UPDATE ai_pool_article SET learn_state = 9 WHERE tid IN (" + others + ")");
		try {
			// The loader as ControlService.startProcessingArticle builds it; the next stage is a
			// connected pipeline, as LearnArticleProducer is.
			ArticlePool articlePool = new ArticlePool(256);
			ProducerConsumerPipeline<ArrayList<SubstitutionString>> loader = new ThreadedProducerConsumerPipeline<>(1, 1,
					AiGlobal.ARTICLE_POOLING_THREAD_COUNT, 8);
			loader.connect(new LoadArticleProducer(articlePool, 1));
			// Passes each loaded batch on unchanged as one item, so the test reads exactly what
			// the loader produced.
			ConnectedProducerConsumerPipeline<ArrayList<SubstitutionString>, List<SubstitutionString>> next = new ConnectedProducerConsumerPipeline<ArrayList<SubstitutionString>, List<SubstitutionString>>(8) {
				public void init() {
				}

				public void cleanup() {
				}

				@Override
				protected Collection<List<SubstitutionString>> produce(ArrayList<SubstitutionString> item) {
					return Collections.singletonList(item);
				}
			};
			loader.connect(next);
			loader.start();
			List<SubstitutionString> batch;
			try {
				// Blocks until the first item arrives and gives up after 60 seconds; the loader is
				// stopped in either case.
				batch = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> next.produce().iterator().next());
			} finally {
				loader.stop();
			}

			// Dictionary substitution (approach 1): the words' dids, phrase by phrase.
			assertEquals(2, batch.size());
			// The two words and "做" give the substituted form three units: did1 at 0, "做" at 1,
			// did2 at 2.
			assertEquals(W1 + "做" + W2, batch.get(0).toFullString());
			assertEquals(did1, batch.get(0).getSubsitutionPositions().get(0));
			assertEquals(did2, batch.get(0).getSubsitutionPositions().get(2));
			assertEquals(3, batch.get(0).length());
			assertEquals("医生说" + W1 + "很小", batch.get(1).toFullString());
			assertTrue(batch.get(1).getSubsitutionPositions().containsValue(did1));
			assertTrue(new DictZindex().getNidByDid(did1).contains(uid1));
			// State 1 marks the article as taken by the loader.
			assertEquals("1", value("aipool", "SELECT learn_state FROM ai_pool_article WHERE tid = " + tid));

			// A producer failing on the article gives it back to its pool.
			PooledArticle article = articlePool.getItem(tid);
			new ArticleProcessorErrorHandler(articlePool)
					.handle(new DelayedPoolProducer.PooledItemException(article, new Exception("test failure")));
			assertEquals("0", value("aipool", "SELECT learn_state FROM ai_pool_article WHERE tid = " + tid));
		} finally {
			sql("aipool", "UPDATE ai_pool_article SET learn_state = 0 WHERE tid IN (" + others + ")");
		}
	}

	@Test
	void substitutionRules() {
		String phrase = W1 + "做" + W2;

		// Nodes: uids at the positions of the substituted form; a name matches fuzzily.
		List<SubstitutionString> nodes = SubstitutionUtil.parallelFuzzySubstitution(
				Arrays.asList(phrase, " " + toFullWidth(N3.toLowerCase().substring(0, 3)) + " " + N3.toLowerCase().substring(3) + "了"));
		SubstitutionString s = nodes.get(0);
		Map<Integer, Integer> expected = new LinkedHashMap<>();
		expected.put(0, uid1);
		expected.put(2, uid2);
		assertEquals(expected, s.getSubsitutionPositions());
		assertEquals(phrase, s.toFullString());
		assertEquals(3, s.length());
		// The uids of the substitutions, in order of position, joined by a space.
		assertEquals(uid1 + " " + uid2, s.toUIDString());
		assertEquals(W1, s.getSubstitutionWords().get(uid1).toFullString());
		assertEquals(W2, s.getSubstitutionWords().get(uid2).toFullString());
		// The fuzzy name is found as one unit at position 1 of a three-unit form.
		assertEquals(Collections.singletonMap(1, uid3), nodes.get(1).getSubsitutionPositions());
		assertEquals(3, nodes.get(1).length());

		// subShingle counts positions of the substituted form.
		SubstitutionString tail = s.subShingle(1, 3);
		assertEquals("做" + W2, tail.toFullString());
		assertEquals(Collections.singletonMap(1, uid2), tail.getSubsitutionPositions());
		assertEquals(2, tail.length());
		assertTrue(s.subShingle(0, 1).isDictionaryWord());
		assertEquals(W1, s.subShingle(0, 1).toFullString());
		// An empty range at the end gives an empty string.
		assertEquals("", s.subShingle(3, 3).toFullString());
		assertEquals(s, SubstitutionUtil.parallelFuzzySubstitution(Arrays.asList(phrase)).get(0));
		// The end 4 lies past the form's length of 3.
		assertThrows(IndexOutOfBoundsException.class, () -> s.subShingle(2, 4));

		// Dictionary: dids at the same positions; filter leaves out what has no substitution.
		List<SubstitutionString> dict = SubstitutionUtil.parallelFuzzySubstituteDict(Arrays.asList(phrase, TAG + "zz"));
		// These puts replace the uids at positions 0 and 2 with the dictionary ids.
		expected.put(0, did1);
		expected.put(2, did2);
		assertEquals(expected, dict.get(0).getSubsitutionPositions());
		assertTrue(dict.get(1).getSubsitutionPositions().isEmpty());
		assertEquals(Arrays.asList(dict.get(0)), SubstitutionUtil.filter(dict));

		// Sentences holding more node names than the count are cut before the next name.
		assertEquals(Arrays.asList(phrase + "再看", W1 + "好", "无节点"),
				SubstitutionUtil.splitByNodeCounts(Arrays.asList(phrase + "再看" + W1 + "好", "无节点"), 2));

		// A raw text is its characters, nothing substituted.
		SubstitutionString raw = SubstutionStrings.parseTextRaw("(ab)c");
		assertEquals("(ab)c", raw.toFullString());
		// Each of the five characters, brackets included, is one unit.
		assertEquals(5, raw.length());
		assertEquals("", raw.toUIDString());
		assertFalse(raw.isDictionaryWord());
	}

	/**
	 * Moves printable ASCII from '!' to '~' by 0xFEE0 into the Unicode full-width forms; spaces
	 * and all other characters stay as they are.
	 */
	static String toFullWidth(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			sb.append(c >= '!' && c <= '~' ? (char) (c + 0xFEE0) : c);
		}
		return sb.toString();
	}
}
