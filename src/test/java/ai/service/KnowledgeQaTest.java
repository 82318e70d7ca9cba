/*
 * Tests KnowledgeService's QA-pair answers and its phrase and sentence pools over SOAP, against
 * the real databases. Every row a test creates carries TAG and is deleted in a finally block.
 * publish points WSCtlUrl at port 1 on localhost and switches all four learning flags on, so the
 * triggers fire but reach no server; restore puts back the saved URL and flags. ask builds the
 * JSON request the QA operations take, map parses flat JSON answers, and aipool reads one value
 * through the aipool connection.
 */
package ai.service;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.DictRepository;
import ai.learn.questionAnswer.BucketHandler;
import ai.learn.questionAnswer.QuestionAnswerAssociator;
import ai.learning.service.CategoryInstanceService;
import ai.utils.AiGlobal;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * KnowledgeService's QA-pair answers and its phrase and sentence pools, over SOAP; the triggers
 * that start the learning pipelines reach no ControlService (nothing listens at WSCtlUrl).
 */
class KnowledgeQaTest {

	static final String TAG = "kq" + System.nanoTime();
	static final AiServiceCall call = new AiServiceCall();
	static final Gson gson = new Gson();
	static final UniService uni = new UniService();
	static String url;
	static String ctlUrl;
	/**
	 * The flags' values, saved in the order restore puts them back.
	 */
	static boolean[] flags;

	@BeforeAll
	static void publish() throws Exception {
		ctlUrl = AiServiceInfo.WSCtlUrl;
		flags = new boolean[] { AiGlobal.IS_PHRASE_LEARNING_SENSIBLE, AiGlobal.IS_NODES_LEARNING_SENSIBLE,
				AiGlobal.IS_SENTENCE_LEARNING_SENSIBLE, AiGlobal.IS_STRUCTURE_LEARNING_SENSIBLE };
		AiServiceInfo.WSCtlUrl = "http://127.0.0.1:1/ControlService";
		AiGlobal.IS_PHRASE_LEARNING_SENSIBLE = AiGlobal.IS_NODES_LEARNING_SENSIBLE = true;
		AiGlobal.IS_SENTENCE_LEARNING_SENSIBLE = AiGlobal.IS_STRUCTURE_LEARNING_SENSIBLE = true;
		url = Services.publish(new KnowledgeService());
	}

	@AfterAll
	static void restore() {
		AiServiceInfo.WSCtlUrl = ctlUrl;
		AiGlobal.IS_PHRASE_LEARNING_SENSIBLE = flags[0];
		AiGlobal.IS_NODES_LEARNING_SENSIBLE = flags[1];
		AiGlobal.IS_SENTENCE_LEARNING_SENSIBLE = flags[2];
		AiGlobal.IS_STRUCTURE_LEARNING_SENSIBLE = flags[3];
	}

	static String ws(String op, Object... args) {
		return call.callWS(url, op, args)[0];
	}

	static Map<String, String> map(String json) {
		return gson.fromJson(json, new TypeToken<Map<String, String>>() {
		}.getType());
	}

	static String ask(String question) {
		return gson.toJson(Map.of("question", question, "category", TAG));
	}

	static String aipool(String sql) throws Exception {
		// First column of the first row, or null when the query returns no rows.
		try (IConn conn = new Conn("aipool"); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	void storedQaPairAnswersItsQuestionAndQuestionsNamingItsNodes() throws Exception {
		// A category instance named TAG; its id keys the QA pairs for cleanup.
		int instance = new CategoryInstanceService().addCategoryInstance(TAG);
		assertTrue(instance > 0);
		String node = TAG + "甲";
		// A vertex named TAG+甲 in thyroid, so questions can name it; its uid is needed to delete
		// it.
		int uid = Integer.parseInt(uni.addVertex("thyroid", "<params><name>" + node + "</name><desc>d</desc></params>"));
		assertTrue(uid > 0);
		try {
			// Stores the question/answer pair under category TAG.
			assertTrue(new QuestionAnswerAssociator(new BucketHandler(null, null, null)).associate(node + "是什么？",
					"一种节点。", TAG, "c1", 1, "f.txt"));

			// qaPair: the stored question, a question naming its node, a question naming nothing
			assertEquals("{\"answer\":\"一种节点。\",\"priority\":50}", ws("qaPair", ask(node + "是什么？")));
			// A different question naming the node gets the same answer at priority 50. A question
			// naming no node answers only priority 0.
			assertEquals("{\"answer\":\"一种节点。\",\"priority\":50}", ws("qaPair", ask("请问" + node + "在哪里")));
			assertEquals("{\"priority\":0}", ws("qaPair", ask(TAG + "乙是什么？")));

			// questionAnswerSQL
			assertEquals(Map.of("status", "success", "data", "一种节点。"),
					map(ws("questionAnswerSQL", ask("说说" + node))));
			assertEquals(Map.of("status", "failed"), map(ws("questionAnswerSQL", ask("说说" + TAG + "乙"))));
		} finally {
			// Index rows are deleted before the pairs, since they are found through the pairs'
			// qids.
			sql("DELETE FROM ai_qa_index WHERE qid IN (SELECT qid FROM ai_qa_pair WHERE cid = " + instance + ")",
					"DELETE FROM ai_qa_pair WHERE cid = " + instance);
			new CategoryInstanceService().deleteCategoryInstance(instance);
			uni.deleteVertex(Integer.toString(uid));
		}
		// Checks that the cleanup left no pair from this run.
		assertEquals("0", query("SELECT count(*) FROM ai_qa_pair WHERE question LIKE '" + TAG + "%'"));
	}

	@Test
	void phrasesAddedToThePoolAreListedTranslatedFilteredAndDeleted() throws Exception {
		Set<String> phrases = new HashSet<>(Arrays.asList(TAG + "甲乙", TAG + "丙丁"));
		try {
			// The answer maps each new tid to its phrase. Adding the same phrases again answers
			// {}, since none is new.
			Map<String, String> added = map(ws("addPhrasesToPool", gson.toJson(phrases)));
			assertEquals(phrases, new HashSet<>(added.values()));
			assertEquals("{}", ws("addPhrasesToPool", gson.toJson(phrases)));

			// An offset of 0 and a count of 1000000 are meant to include the rows just added.
			Map<String, String> waiting = map(ws("getKeywords", 0, 1000000));
			assertTrue(waiting.entrySet().containsAll(added.entrySet()));
			// translatePooledPhrases turns the tids back into the phrases.
			assertEquals(phrases, gson.fromJson(ws("translatePooledPhrases", gson.toJson(added.keySet())),
					new TypeToken<Set<String>>() {
					}.getType()));
			// neither is selected (states 4 or 5) yet
			assertEquals(phrases, gson.fromJson(ws("filterSelectedPhrases", gson.toJson(phrases)),
					new TypeToken<Set<String>>() {
					}.getType()));

			// a phrase that is also a word of the user dictionary leaves it too
			assertTrue(new DictRepository().dict("UserCh").putWord(TAG + "甲乙") > 0);
			// "1" is success. The phrases leave the pool, and also the UserCh dictionary, where
			// getId then answers -1.
			assertEquals("1", ws("deletePhrases", gson.toJson(phrases)));
			assertEquals(-1, new DictRepository().dict("UserCh").getId(TAG + "甲乙"));
			assertEquals("0", query("SELECT count(*) FROM ai_dict_userch WHERE word LIKE '" + TAG + "%'"));
			Map<String, String> left = map(ws("getKeywords", 0, 1000000));
			for (String tid : added.keySet()) {
				assertFalse(left.containsKey(tid));
			}
			assertEquals("0", aipool("SELECT count(*) FROM ai_pool_phrase WHERE phrase LIKE '" + TAG + "%'"));
		} finally {
			try (IConn conn = new Conn("aipool")) {
				conn.executeUpdate("DELETE FROM ai_pool_phrase WHERE phrase LIKE '" + TAG + "%'");
			}
			// Removes index rows that point at this run's UserCh words before the words
			// themselves, in case deletePhrases did not.
			sql("DELETE u FROM ai_unindex_dict u JOIN ai_subindex_dict s ON s.sub_id = u.sub_dict_table_index"
					+ " JOIN ai_dict_userch d ON d.id = u.sub_id_in_table WHERE s.alias = 'UserCh' AND d.word LIKE '" + TAG + "%'",
					"DELETE FROM ai_dict_userch WHERE word LIKE '" + TAG + "%'");
		}
	}

	@Test
	void sentencesArePooled() throws Exception {
		try {
			// The third entry holds only symbols and is not stored. The comma of the first is
			// dropped, so the rows read back ordered by tid are 第一句TAG and 第二句TAG.
			assertEquals("success", ws("addSentences", gson.toJson(new String[] { "第一句，" + TAG, "第二句" + TAG, "$&" })));
			List<String> stored = Arrays.asList(aipool("SELECT group_concat(sentence ORDER BY tid SEPARATOR '|')"
					+ " FROM ai_pool_sentence WHERE sentence LIKE '%" + TAG + "'").split("\\|"));
			assertEquals(Arrays.asList("第一句" + TAG, "第二句" + TAG), stored);
		} finally {
			try (IConn conn = new Conn("aipool")) {
				conn.executeUpdate("DELETE FROM ai_pool_sentence WHERE sentence LIKE '%" + TAG + "'");
			}
		}
	}
}
