/*
 * Runs the shingle, factor and node pipelines against real pools, frequency tables and databases,
 * checks the counts and pool states they write, and undoes their rows afterwards. Each pool is
 * subclassed so that poll hands out only the test's own items and counts the polls that find none;
 * run stops a pipeline once such a poll has happened. snapshot records the frequency rows that
 * overlap the test's texts before a pipeline starts. removeRows then restores or deletes those
 * rows and removes the pool rows, dictionary words and hash nodes the test added. JUnit makes a
 * new instance for each test method, so the instance fields never carry over between tests.
 */
package ai.learning.parallel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceInfo;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.AutomaticNodeGenerationPool;
import ai.dao.asynchron.FrequencyTable;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.PooledPhrase;
import ai.dao.asynchron.SelectedPhraseFrequencyTable;
import ai.dao.asynchron.SelectedPhrasePool;
import ai.dao.asynchron.ShingleSentenceFrequencyTable;
import ai.dao.asynchron.ShingleSentencePool;
import ai.dao.asynchron.ShingleThresholdDao;
import ai.dao.asynchron.StandardCommonPhrasePool;
import ai.dao.joins.FactorsDao;
import ai.dao.joins.NodeCachingFactorsDao;
import ai.dao.joins.NodeFactorsDao;
import ai.dao.store.DictRepository;
import ai.index.AiTextDictionary;
import ai.index.unindex.impl.UniHash;
import ai.learning.impl.AutomaticNodeGenerationConsumer;
import ai.learning.impl.AutomaticNodeGenerationProducer;
import ai.learning.select.SingleSelectHybridTreeSelector;
import ai.learning.text.SubstitutionString;
import ai.mr.pipeline.ProducerConsumerPipeline;
import ai.mr.pipeline.ThreadedProducerConsumerPipeline;
import ai.utils.AiGlobal;

import com.google.gson.Gson;

import java.net.ServerSocket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The shingle, factor and automatic node pipelines as ControlService builds them, each over a few
 * sentences or phrases of random Chinese characters put into its pool.
 */
class ShinglePipelineTest {

	/**
	 * Not seeded, so every run uses different characters.
	 */
	static final Random random = new Random();
	/**
	 * Static, so characters stay unique across all the tests of a run and texts of different tests
	 * never share a character.
	 */
	static final Set<Character> used = new HashSet<>();

	/** Texts whose substrings are the rows this test may add to the frequency tables. */
	final List<String> texts = new ArrayList<>();
	/** Rows of the frequency tables held before the test: table -> key -> freq. */
	final Map<String, Map<String, Double>> before = new HashMap<>();
	final List<Integer> sentenceTids = new ArrayList<>();
	final List<String> phrases = new ArrayList<>();
	final List<String> dictWords = new ArrayList<>();
	final List<Integer> hashUids = new ArrayList<>();
	int phraseTidBefore;

	/** A string of n Chinese characters not used before by this test. */
	static String chars(int n) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < n) {
			// nextInt excludes its bound, so characters come from 0x4e00 up to 0x9fa4 of the CJK
			// unified ideographs; a character already drawn is skipped and drawing goes on.
			char c = (char) (0x4e00 + random.nextInt(0x9fa5 - 0x4e00));
			if (used.add(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Letters may repeat and are not recorded in used.
	 */
	static String letters(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append((char) ('a' + random.nextInt(26)));
		}
		return sb.toString();
	}

	/** A connection to the database: "aidata" (the default one), "aitmp" or "aipool". */
	static IConn conn(String db) {
		return "aidata".equals(db) ? new Conn() : new Conn(db);
	}

	/**
	 * Binds the parameters in order to placeholders 1, 2 and so on, and returns the first column
	 * of the first row or null.
	 */
	static String value(String db, String sql, Object... params) throws Exception {
		try (IConn conn = conn(db); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	static void update(String db, String sql, Object... params) throws Exception {
		try (IConn conn = conn(db); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}

	/** key -> freq of the rows of the aitmp table whose key is a substring of one of the test's texts. */
	Map<String, Double> rows(String table, String column) throws Exception {
		Map<String, Double> result = new TreeMap<>();
		try (IConn conn = new Conn("aitmp");
				PreparedStatement ps = conn.prepareStatement("SELECT " + column + ", freq FROM " + table + " WHERE INSTR(?, " + column + ") > 0")) {
			for (String text : texts) {
				ps.setString(1, text);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						result.put(rs.getString(1), rs.getDouble(2));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Must run after texts is filled and before any row is written, otherwise removeRows could not
	 * tell old rows from new ones.
	 */
	void snapshot() throws Exception {
		before.put("ai_shingle_freq", rows("ai_shingle_freq", "shingle"));
		before.put("ai_selected_phrase_freq", rows("ai_selected_phrase_freq", "phrase"));
		// Phrase rows with a larger tid were added by this test; removeRows deletes those that lie
		// inside its texts.
		phraseTidBefore = Integer.parseInt(value("aipool", "SELECT COALESCE(MAX(tid), 0) FROM ai_pool_phrase"));
	}

	@AfterEach
	void removeRows() throws Exception {
		for (String table : before.keySet()) {
			String column = table.equals("ai_shingle_freq") ? "shingle" : "phrase";
			for (String key : rows(table, column).keySet()) {
				Double old = before.get(table).get(key);
				if (old == null) {
					update("aitmp", "DELETE FROM " + table + " WHERE " + column + " = ?", key);
				} else {
					update("aitmp", "UPDATE " + table + " SET freq = ? WHERE " + column + " = ?", old, key);
				}
			}
		}
		for (int tid : sentenceTids) {
			update("aipool", "DELETE FROM ai_pool_sentence WHERE tid = ?", tid);
		}
		for (String text : texts) {
			// Removes the phrases the pipelines selected from the test's texts, for example
			// shingles that went into the phrase pool.
			update("aipool", "DELETE FROM ai_pool_phrase WHERE tid > ? AND INSTR(?, phrase) > 0", phraseTidBefore, text);
		}
		for (String phrase : phrases) {
			update("aipool", "DELETE FROM ai_pool_phrase WHERE phrase = ?", phrase);
		}
		for (String w : dictWords) {
			update("aidata", "DELETE u FROM ai_unindex_dict u JOIN ai_dict_userch d ON u.sub_dict_table_index = 3"
					+ " AND u.sub_id_in_table = d.id WHERE d.word = ?", w);
			update("aidata", "DELETE FROM ai_dict_userch WHERE word = ?", w);
		}
		// Group rows added in a test are deleted there; only the hash rows themselves are removed
		// here.
		for (int uid : hashUids) {
			update("aidata", "DELETE FROM ai_unindex_hash WHERE uid = ?", uid);
		}
	}

	/** A node of the node hash (a row of ai_unindex_hash alone) with an unused uid. */
	int hashNode(String text) throws Exception {
		// The uid lies above the larger of the table's highest uid and the floor 2000000000, plus
		// a random offset from 0 to 999. With a highest uid of 150, it is 2000000001 plus the
		// offset.
		int uid = Integer.parseInt(value("aidata", "SELECT GREATEST(COALESCE(MAX(uid), 0), 2000000000) + 1 + ? FROM ai_unindex_hash",
				random.nextInt(1000)));
		// The brief encoding is the uid written as text.
		update("aidata", "INSERT INTO ai_unindex_hash(uid, plain_text, brief_encoding) VALUES (?, ?, ?)", uid, text, Integer.toString(uid));
		hashUids.add(uid);
		return uid;
	}

	/**
	 * Hands out only the items of the test (other items wait again at once), and counts the polls
	 * that hand out none of them.
	 */
	static Collection<PooledPhrase> mine(Collection<PooledPhrase> polled, Collection<String> texts, StandardCommonPhrasePool pool,
			AtomicInteger emptyPolls) {
		// Items of other sources go back to the pool at once, so they are never processed by the
		// pipeline under test.
		List<PooledPhrase> mine = new ArrayList<>();
		List<PooledPhrase> others = new ArrayList<>();
		for (PooledPhrase p : polled) {
			(texts.contains(p.getText()) ? mine : others).add(p);
		}
		pool.returnItem(others);
		if (mine.isEmpty()) {
			emptyPolls.incrementAndGet();
		}
		return mine;
	}

	/** Starts the pipeline and stops it once a poll of its pool has found none of the test's items. */
	static void run(ProducerConsumerPipeline<?> pipeline, AtomicInteger emptyPolls) throws Exception {
		pipeline.start();
		try {
			long end = System.currentTimeMillis() + 60_000;
			while (emptyPolls.get() == 0 && System.currentTimeMillis() < end) {
				TimeUnit.MILLISECONDS.sleep(100);
			}
			assertTrue(emptyPolls.get() > 0, "the pool was not drained within a minute");
		} finally {
			pipeline.stop();
		}
	}

	/**
	 * Reads one state column of the pool row whose text column equals the text, or null when there
	 * is no such row.
	 */
	static String state(String column, String table, String textColumn, String text) throws Exception {
		return value("aipool", "SELECT " + column + " FROM " + table + " WHERE " + textColumn + " = ?", text);
	}

	@Test
	void shinglesOfPooledSentencesAreCountedAndFrequentOnesSelected() throws Exception {
		// Sentences a D b f1 f2 f3 E: D a word of the user dictionary, E a (Latin) word, f random.
		String a = chars(1), d = chars(2), b = chars(1), e = letters(6);
		// p is three units: a, the two-character word D, and b.
		String p = a + d + b;
		List<String> sentences = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			// Index layout of each sentence: a at 0, D at 1 and 2, b at 3, three random characters
			// at 4 to 6, a space at 7, and the Latin word at 8 to 13.
			sentences.add(p + chars(3) + " " + e);
		}
		texts.addAll(sentences);
		snapshot();
		AiTextDictionary userCh = new DictRepository().bind("UserCh");
		// D is random and new to this run, so it must not be a user dictionary word yet; it is
		// recorded before being added so that removeRows deletes it even if the insert fails.
		assertTrue(userCh.getId(d) < 0);
		dictWords.add(d);
		assertTrue(userCh.putWord(d) > 0);

		AtomicInteger emptyPolls = new AtomicInteger();
		ShingleSentencePool sentencePool = new ShingleSentencePool(8192) {
			@Override
			public synchronized Collection<PooledPhrase> poll(int limit) {
				// The filter is applied inside the pool's own synchronized poll, so the pipeline
				// sees only the filtered items.
				return mine(super.poll(limit), sentences, this, emptyPolls);
			}
		};
		Set<PooledPhrase> put = new LinkedHashSet<>();
		for (String s : sentences) {
			put.add(new PooledPhrase(s.length(), -1, -1, s));
		}
		// put returns the items it stored, with the tids they were given; the count check below
		// needs all eight.
		for (PooledPhrase added : sentencePool.put(put)) {
			sentenceTids.add(added.getTid());
		}
		assertEquals(8, sentenceTids.size());

		// As ControlService.startProcessingShingles builds it.
		FrequencyTable<Double> sentceFreqTable = new ShingleSentenceFrequencyTable(50 * 1024);
		ShingleThresholdDao thresholdDao = new ShingleThresholdDao();
		ProducerConsumerPipeline<SubstitutionString> shingleProcessor = new ThreadedProducerConsumerPipeline<SubstitutionString>(1, 4,
				AiGlobal.KEYWORD_LEARNING_THREAD_COUNT, 10_000);
		AiTextDictionary combinedDict = new DictRepository().bind("SegmentCh", new String[] { "SegmentEn", "UserCh", "UserEn" });
		shingleProcessor.connect(new KShingleSubstitutionProducer(combinedDict, sentencePool));
		shingleProcessor.connect(new KShingleSubstitutionConsumer(sentceFreqTable, thresholdDao));
		shingleProcessor.registerProducerErrorHandler(new PooledPhraseProcessorErrorHandler(sentencePool));
		run(shingleProcessor, emptyPolls);

		// The pool is drained: every sentence was taken.
		for (String s : sentences) {
			assertEquals("1", state("shingle_state", "ai_pool_sentence", "sentence", s));
		}

		// Shingles of 1 to 5 units; the dictionary word and the Latin word are never cut.
		Map<String, Double> freqs = rows("ai_shingle_freq", "shingle");
		// p opens all eight sentences, so its count is 8.0, as are its two-unit parts and the two
		// words.
		assertEquals(8.0, freqs.get(p));
		assertEquals(8.0, freqs.get(a + d));
		assertEquals(8.0, freqs.get(d + b));
		assertEquals(8.0, freqs.get(d));
		assertEquals(8.0, freqs.get(e));
		// a followed by half of D would cut the dictionary word, so no such shingle is counted.
		assertNull(freqs.get(a + d.charAt(0)));
		assertNull(freqs.get(d.charAt(1) + b));
		assertNull(freqs.get(e.substring(0, 3)));
		assertNull(freqs.get(a), "single characters are no shingles");
		String s0 = sentences.get(0);
		// Characters 4 to 6 are the three random ones of the first sentence, which occur only
		// there.
		assertEquals(1.0, freqs.get(s0.substring(4, 7)));
		// a D b f1 f2 is five units; a D b f1 f2 f3 is six
		assertEquals(1.0, freqs.get(s0.substring(0, 6)));
		assertNull(freqs.get(s0.substring(0, 7)));
		assertEquals(1.0, freqs.get(s0.substring(6)), "a shingle holds the whitespace between its units");
		// The shingles of p's length counted above average more than one occurrence.
		assertTrue(thresholdDao.getAverageFrequency(p.length()) > 1);
		assertEquals(8.0, sentceFreqTable.getFrequency(Arrays.asList(p)).get(p));

		// The frequent shingles wait in the phrase pool for factors and nodes; the rare ones do not.
		for (String selected : Arrays.asList(p, a + d, d + b, d, e)) {
			assertEquals("0", state("factor_state", "ai_pool_phrase", "phrase", selected), selected);
			assertEquals("0", state("node_state", "ai_pool_phrase", "phrase", selected), selected);
		}
		assertNull(state("factor_state", "ai_pool_phrase", "phrase", s0.substring(4, 7)));

		// A producer failing on a sentence gives it back to its pool.
		PooledPhrase sentence = sentencePool.getItem(sentenceTids.get(0));
		new PooledPhraseProcessorErrorHandler(sentencePool)
				.handle(new DelayedPoolProducer.PooledItemException(sentence, new Exception("test failure")));
		assertEquals("0", state("shingle_state", "ai_pool_sentence", "sentence", sentence.getText()));
	}

	@Test
	void selectedPhrasesAreSubstitutedByNodesAndScoredIntoTheFactorTable() throws Exception {
		// Phrase N1 x N2 y: N1, N2 texts of the node hash; x, y characters.
		String n1 = chars(2), n2 = chars(3), x = chars(1), y = chars(1);
		String phrase = n1 + x + n2 + y;
		String other = n2 + chars(2);
		phrases.addAll(Arrays.asList(phrase, other));
		texts.addAll(phrases);
		snapshot();
		// Only N1 and N2 become hash nodes; x, y and the rest of other do not.
		int uid1 = hashNode(n1), uid2 = hashNode(n2);

		// The reference (shingle) frequencies.
		FrequencyTable<Double> sentceFreqTable = new ShingleSentenceFrequencyTable(50 * 1024);
		Map<String, Double> refs = new TreeMap<>();
		refs.put(phrase, 10.0);
		refs.put(n1 + x, 6.0);
		refs.put(x + n2 + y, 4.0);
		refs.put(n1.charAt(1) + x, 9.0); // cuts N1: no candidate
		refs.put(n2 + y, 3.0);
		try (IConn conn = new Conn("aitmp")) {
			sentceFreqTable.incrementTable(refs, conn);
		}
		// N2 is the part of a hybrid: its factor is 1 + ln 2.
		update("aidata", "INSERT INTO ai_bitmap_group(gid, seq, uid) VALUES (?, 0, ?)", hashUids.get(1) + 1, uid2);

		AtomicInteger emptyPolls = new AtomicInteger();
		SelectedPhrasePool factorPool = new SelectedPhrasePool(4096) {
			@Override
			public synchronized Collection<PooledPhrase> poll(int limit) {
				return mine(super.poll(limit), phrases, this, emptyPolls);
			}
		};
		Set<PooledPhrase> put = new LinkedHashSet<>();
		for (String s : phrases) {
			put.add(new PooledPhrase(s.length(), -1, -1, s));
		}
		// Both phrases must be new to the pool, or the pipeline would not get them.
		assertEquals(2, factorPool.put(put).size());

		// As ControlService.startProcessingFactors builds it.
		IndexedFrequencyTable<Double> factorFreqTable = new SelectedPhraseFrequencyTable(5120000);
		FactorsDao nodeFactorDao = new NodeCachingFactorsDao(new NodeFactorsDao());
		ProducerConsumerPipeline<SubstitutionString> factorProcessor = new ThreadedProducerConsumerPipeline<SubstitutionString>(1, 5,
				AiGlobal.FACTOR_LEARNING_THREAD_COUNT, 10_000);
		try {
			factorProcessor.connect(new SelectedPhraseSubstitutionProducer(factorPool, new UniHash()));
			factorProcessor.connect(new SelectedPhraseSubstitutionConsumer(sentceFreqTable, factorFreqTable, nodeFactorDao));
			factorProcessor.registerProducerErrorHandler(new PooledPhraseProcessorErrorHandler(factorPool));
			run(factorProcessor, emptyPolls);
		} finally {
			// Deleted here and not in removeRows, so the group row never outlives this test.
			update("aidata", "DELETE FROM ai_bitmap_group WHERE gid = ?", hashUids.get(1) + 1);
		}

		for (String s : phrases) {
			assertEquals("1", state("factor_state", "ai_pool_phrase", "phrase", s));
			assertEquals("0", state("node_state", "ai_pool_phrase", "phrase", s), "node generation takes it on its own");
		}
		// From the expected values, N1 scales by 1 and N2 by w2, about 1.693. phrase holds both
		// and gets their mean: 10 × (1 + 1.693) / 2 ≈ 13.47. n1 + x keeps 6, while the two
		// references holding N2 give 4 × 1.693 ≈ 6.77 and 3 × 1.693 ≈ 5.08.
		double w2 = 1 + Math.log(2);
		Map<String, Double> freqs = rows("ai_selected_phrase_freq", "phrase");
		Map<String, Double> expected = new TreeMap<>();
		expected.put(phrase, 10.0 * (1 + w2) / 2);
		expected.put(n1 + x, 6.0);
		expected.put(x + n2 + y, 4.0 * w2);
		expected.put(n2 + y, 3.0 * w2);
		// The key sets must be equal, so the reference that cuts N1 gets no row.
		assertEquals(expected.keySet(), freqs.keySet());
		for (String key : expected.keySet()) {
			assertEquals(expected.get(key), freqs.get(key), 1e-9, key);
		}
		// The factor table returns the scored frequency of n1 + x from memory as well.
		assertEquals(6.0, factorFreqTable.getFrequency(Arrays.asList(n1 + x)).get(n1 + x), 1e-9);
		assertTrue(uid1 > 0);
	}

	/** The learning service for the node consumer: keeps the encodings sent to persistTree. */
	@WebService(serviceName = "LearnService", targetNamespace = "http://service.ai/")
	public static class LearnStub {
		/**
		 * Synchronized, because the endpoint may call persistTree from its own threads while the
		 * test thread reads the list.
		 */
		final List<String> encodings = Collections.synchronizedList(new ArrayList<String>());
		final AtomicInteger calls = new AtomicInteger();

		@WebMethod
		public String persistTree(String encodingList) {
			calls.incrementAndGet();
			// Gson reads the JSON array into a list, and each element is taken as one tree
			// encoding string.
			for (Object e : new Gson().fromJson(encodingList, List.class)) {
				encodings.add((String) e);
			}
			// Every call gets an empty JSON object as its answer.
			return "{}";
		}
	}

	@Test
	void frequentPhrasesBecomeNodeTreesSentToTheLearningService() throws Exception {
		// 17 phrases (a batch of the producer): one made of two nodes of the hash, the others new.
		String n1 = chars(2), n2 = chars(2);
		phrases.add(n1 + n2);
		for (int i = 0; i < 16; i++) {
			phrases.add(chars(3));
		}
		texts.addAll(phrases);
		snapshot();
		hashNode(n1);
		hashNode(n2);
		IndexedFrequencyTable<Double> factorFreqTable = new SelectedPhraseFrequencyTable(5120000);
		Map<String, Double> freqs = new TreeMap<>();
		for (String s : phrases) {
			// Every phrase gets the same frequency of 20, so no phrase is left out for being rarer
			// than another.
			freqs.put(s, 20.0);
		}
		try (IConn conn = new Conn("aitmp")) {
			factorFreqTable.incrementTable(freqs, conn);
		}

		AtomicInteger emptyPolls = new AtomicInteger();
		AutomaticNodeGenerationPool autoNodePool = new AutomaticNodeGenerationPool(1024) {
			@Override
			public synchronized Collection<PooledPhrase> poll(int limit) {
				return mine(super.poll(limit), phrases, this, emptyPolls);
			}
		};
		Set<PooledPhrase> put = new LinkedHashSet<>();
		for (String s : phrases) {
			put.add(new PooledPhrase(s.length(), -1, -1, s));
		}
		// All 17 must be new to the pool, because the call count below expects one full batch.
		assertEquals(17, autoNodePool.put(put).size());

		LearnStub learn = new LearnStub();
		String url;
		// Port 0 asks the system for a free port; the socket is closed before publishing, so the
		// endpoint can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			url = "http://127.0.0.1:" + s.getLocalPort() + "/LearnService";
		}
		// Publishes the stub as a JAX-WS endpoint; the node consumer sends its trees to the URL
		// set just below.
		Endpoint endpoint = Endpoint.publish(url, learn);
		String lrnUrl = AiServiceInfo.GWSLrnUrl;
		// The learning service URL is swapped for the stub's, and the finally block restores it
		// and stops the endpoint.
		AiServiceInfo.GWSLrnUrl = url;
		try {
			// As ControlService.startProcessingNodes builds it.
			FactorsDao nodeFactorDao = new NodeCachingFactorsDao(new NodeFactorsDao());
			ProducerConsumerPipeline<SubstitutionString> autoNodeProcessor = new ThreadedProducerConsumerPipeline<SubstitutionString>(2, 1,
					AiGlobal.NODES_LEARNING_THREAD_COUNT, 10_000);
			autoNodeProcessor.connect(new AutomaticNodeGenerationProducer(autoNodePool,
					new SingleSelectHybridTreeSelector(factorFreqTable, nodeFactorDao, new UniHash(), 0.67)));
			autoNodeProcessor.connect(new AutomaticNodeGenerationConsumer());
			autoNodeProcessor.registerProducerErrorHandler(new PooledPhraseProcessorErrorHandler(autoNodePool));
			run(autoNodeProcessor, emptyPolls);
		} finally {
			AiServiceInfo.GWSLrnUrl = lrnUrl;
			endpoint.stop();
		}

		for (String s : phrases) {
			assertEquals("1", state("node_state", "ai_pool_phrase", "phrase", s), s);
			assertEquals("0", state("factor_state", "ai_pool_phrase", "phrase", s), "factor learning takes it on its own");
		}
		// One batch of 17 trees, then the (empty) rest at cleanup.
		assertEquals(2, learn.calls.get());
		Set<String> expected = new HashSet<>();
		// The phrase made of two hash nodes is encoded as a tree of both nodes; each of the other
		// sixteen is a tree of one node.
		expected.add("((" + n1 + ")(" + n2 + "))");
		for (String s : phrases.subList(1, phrases.size())) {
			expected.add("(" + s + ")");
		}
		// Compared as sets, because the order in which trees arrive is not fixed.
		assertEquals(expected, new HashSet<>(learn.encodings));
		assertFalse(learn.encodings.isEmpty());
	}
}
