package ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import ai.calc.select.PairwiseHardThresholdSelector;
import ai.calc.select.PairwiseWindowTTestSelector;
import ai.calc.select.Selector;
import ai.calc.select.SelectorChain;
import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.ShingleThresholdDao;
import ai.learning.select.DynamicKeywordThresholdSelector;
import ai.learning.text.SubstitutionString;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * LearnService's suggestions over SOAP: high-frequency keywords of a text and of a question/answer
 * pair, probable trees of phrases, probable structures of a text; and the rules of the keyword
 * selector chain on made values. The triggers reach no ControlService (an unreachable URL).
 */
class LearnServiceSuggestTest {

	static final String TAG = "sg" + System.nanoTime();
	static final AiServiceCall call = new AiServiceCall();
	static final Gson gson = new Gson();
	static String url;
	static String ctlUrl;

	@BeforeAll
	static void publish() throws Exception {
		ctlUrl = AiServiceInfo.WSCtlUrl;
		AiServiceInfo.WSCtlUrl = "http://127.0.0.1:1/ControlService";
		url = Services.publish(new LearnService());
	}

	@AfterAll
	static void restore() {
		AiServiceInfo.WSCtlUrl = ctlUrl;
	}

	static String ws(String op, Object... args) {
		return call.callWS(url, op, args)[0];
	}

	static IConn conn(String db) {
		return db == null ? new Conn() : new Conn(db);
	}

	static void update(String db, String sql, Object... values) throws Exception {
		try (IConn conn = conn(db); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	static String value(String db, String sql, Object... values) throws Exception {
		try (IConn conn = conn(db); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** The words of each group of a keyword reply, the groups as a set (the service pools phrases in a set). */
	static Set<List<String>> words(String json) {
		List<List<Map<String, String>>> groups = gson.fromJson(json, new TypeToken<List<List<Map<String, String>>>>() {
		}.getType());
		Set<List<String>> result = new HashSet<>();
		for (List<Map<String, String>> group : groups) {
			List<String> words = new ArrayList<>();
			for (Map<String, String> word : group) {
				words.add(word.get("word"));
			}
			result.add(words);
		}
		return result;
	}

	/**
	 * Runs the keyword reply with shingle frequencies of the phrases "氘氚聚变装置" and "氘氚聚变理论" in the
	 * table (and low ones of unrelated shingles of 2 and 4 characters, which set the mean frequencies),
	 * then removes the frequencies and what the pooling of the text under the source added.
	 */
	static String keywords(String source, String op, Object... args) throws Exception {
		Map<String, Double> rows = new LinkedHashMap<>();
		rows.put("氘氚聚变", 400.0);
		rows.put("氘氚", 420.0);
		rows.put("聚变", 410.0);
		rows.put("装置", 300.0);
		rows.put("理论", 30.0);
		for (int i = 0; i < 60; i++) {
			rows.put("" + (char) (0x3400 + 2 * i) + (char) (0x3401 + 2 * i), 1.0);
			rows.put("" + (char) (0x3500 + 4 * i) + (char) (0x3501 + 4 * i) + (char) (0x3502 + 4 * i) + (char) (0x3503 + 4 * i), 1.0);
		}
		String maxSentence = value("aipool", "select coalesce(max(tid), 0) from ai_pool_sentence");
		List<String> added = new ArrayList<>();
		try {
			for (Map.Entry<String, Double> e : rows.entrySet()) {
				assertNull(value("aitmp", "select freq from ai_shingle_freq where shingle = ?", e.getKey()));
				update("aitmp", "insert into ai_shingle_freq (shingle, dimension, freq) values (?, ?, ?)", e.getKey(),
						e.getKey().length(), e.getValue());
				added.add(e.getKey());
			}
			return ws(op, args);
		} finally {
			for (String shingle : added) {
				update("aitmp", "delete from ai_shingle_freq where shingle = ?", shingle);
			}
			// the pooling thread stores the article and its sentences in one transaction
			String article = null;
			for (int i = 0; i < 100 && article == null; i++) {
				article = value("aipool", "select tid from ai_pool_article where source = ?", source);
				if (article == null) {
					Thread.sleep(100);
				}
			}
			assertNotNull(article);
			update("aipool", "delete s from ai_pool_sentence s join ai_zindex_pool z on z.sentence_id = s.tid"
					+ " where z.article_id = ? and s.tid > ?", article, maxSentence);
			update("aipool", "delete from ai_zindex_pool where article_id = ?", article);
			update("aipool", "delete from ai_pool_article where tid = ?", article);
		}
	}

	@Test
	void highFrequencyKeywordsOfATextAreGroupedByPhrase() throws Exception {
		String source = "http://suggest.test/" + TAG + "/text";
		String json = keywords(source, "getHighFreqKeywords", "氘氚聚变装置，氘氚聚变理论。", source);
		// 氘氚 and 聚变 are found mostly inside 氘氚聚变; 理论 is under 2.5 times the mean of its dimension
		assertEquals(new HashSet<>(Arrays.asList(Arrays.asList("氘氚聚变", "装置"), Arrays.asList("氘氚聚变"))), words(json));
	}

	@Test
	void pairKeywordsAreThoseOfQuestionAndAnswerTogether() throws Exception {
		String source = "http://suggest.test/" + TAG + "/pair";
		String json = keywords(source, "getPairKeywords", "氘氚聚变装置", "氘氚聚变理论", source);
		assertEquals(new HashSet<>(Arrays.asList(Arrays.asList("氘氚聚变", "装置"), Arrays.asList("氘氚聚变"))), words(json));
	}

	@Test
	void probableTreesOfAPhraseFollowTheFilterLevel() throws Exception {
		try {
			assertNull(value(null, "select uid from ai_unindex_hash where uid in (1999999001, 1999999002)"));
			update(null, "insert into ai_unindex_hash (uid, plain_text, brief_encoding) values"
					+ " (1999999001, '氪星', '1999999001'), (1999999002, '钍矿', '1999999002')");
			assertNull(value("aitmp", "select phrase from ai_selected_phrase_freq where phrase in ('氪星钍矿', '氪星', '钍矿')"));
			update("aitmp", "insert into ai_selected_phrase_freq (phrase, freq) values ('氪星钍矿', 5), ('氪星', 50), ('钍矿', 40)");

			String phrases = gson.toJson(Arrays.asList("氪星钍矿", "伞菌纲"));
			// the default level: the split into the two known nodes, then the phrase as one new node
			assertEquals("{\"氪星钍矿\":[\"((氪星)(钍矿))\",\"(氪星钍矿)\"],\"伞菌纲\":[\"(伞菌纲)\"]}",
					ws("getProbableTrees", phrases, "0"));
			// level 3: the best tree alone, and only when all its leaves are known nodes
			assertEquals("{\"氪星钍矿\":[\"((氪星)(钍矿))\"],\"伞菌纲\":[]}", ws("getProbableTrees", phrases, "3"));
		} finally {
			update(null, "delete from ai_unindex_hash where uid in (1999999001, 1999999002)");
			update("aitmp", "delete from ai_selected_phrase_freq where phrase in ('氪星钍矿', '氪星', '钍矿')");
		}
	}

	@Test
	void probableStructuresOfATextRankLearntOnesFirst() throws Exception {
		UniService uni = new UniService();
		List<Integer> nodes = new ArrayList<>();
		String structure = null;
		try {
			StringBuilder text = new StringBuilder();
			for (String suffix : new String[] { "甲", "乙", "丙" }) {
				nodes.add(Integer.parseInt(uni.addVertex("thyroid", "<params><name>" + TAG + suffix + "</name><desc>d</desc></params>")));
				text.append(TAG).append(suffix);
			}
			int a = nodes.get(0), b = nodes.get(1), c = nodes.get(2);
			structure = a + "(" + b + ")(" + c + ")";
			assertNull(value("aitmp", "select kid from ai_struct_freq_short where struct = ?", structure));
			update("aitmp", "insert into ai_struct_freq_short (struct, freq) values (?, 10)", structure);

			// the phrase without node names has no structure
			String json = ws("getProbableStructures", text + "，没有节点的短语");
			String n1 = TAG + "甲", n2 = TAG + "乙", n3 = TAG + "丙";
			assertEquals("{\"" + text + "\":[{\"fullUidEncoding\":\"" + structure + "\",\"plainTextEncoding\":\"" + n1 + "(" + n2
					+ ")(" + n3 + ")\"},{\"fullUidEncoding\":\"" + a + "(" + b + "(" + c + "))\",\"plainTextEncoding\":\"" + n1
					+ "(" + n2 + "(" + n3 + "))\"}]}", json);
		} finally {
			if (!nodes.isEmpty()) {
				uni.deleteVertices(nodes);
			}
			if (structure != null) {
				update("aitmp", "delete from ai_struct_freq_short where struct = ?", structure);
			}
		}
	}

	static Pair<SubstitutionString, Double> pair(String text, double value) {
		return new ImmutablePair<>(new SubstitutionString(text, Collections.emptyMap(), Collections.emptyMap()), value);
	}

	static List<String> texts(List<Pair<SubstitutionString, Double>> pairs) {
		List<String> result = new ArrayList<>();
		for (Pair<SubstitutionString, Double> p : pairs) {
			result.add(p.getLeft().toFullString());
		}
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	void keywordSelectorsFollowTheirRulesAlone() {
		// window t-test: the head of the ranking down to a drop far larger than the 4 before it
		Selector<Pair<SubstitutionString, Double>> window = new PairwiseWindowTTestSelector(4, 0.88);
		assertEquals(Arrays.asList("e", "a", "b", "c", "d"), texts(window.select(Arrays.asList(pair("e", 84), pair("f", 20),
				pair("a", 100), pair("b", 96), pair("c", 92), pair("d", 88), pair("g", 18)))));
		assertEquals(7, window.select(Arrays.asList(pair("a", 7), pair("b", 6), pair("c", 5), pair("d", 4), pair("e", 3),
				pair("f", 2), pair("g", 1))).size());
		// drops 10, 5, 15, 2: a drop of 16 is not significant at 0.88 (t-test, 3 degrees of freedom), one of 20 is
		assertEquals(6, window.select(Arrays.asList(pair("a", 100), pair("b", 90), pair("c", 85), pair("d", 70), pair("e", 68),
				pair("f", 52))).size());
		assertEquals(5, window.select(Arrays.asList(pair("a", 100), pair("b", 90), pair("c", 85), pair("d", 70), pair("e", 68),
				pair("f", 48))).size());

		// dynamic threshold: 2.5 times the mean of the dimension (made: 10 for 2 characters, 4 for 4),
		// and a shorter text left out for a longer one holding it with 0.6 of its frequency or more
		ShingleThresholdDao means = new ShingleThresholdDao() {
			@Override
			public synchronized double getAverageFrequency(int dimension) {
				return dimension == 2 ? 10 : 4;
			}
		};
		Selector<Pair<SubstitutionString, Double>> dynamic = new DynamicKeywordThresholdSelector(0.6, means, 2.5);
		List<Pair<SubstitutionString, Double>> made = Arrays.asList(pair("ab", 30), pair("cd", 20), pair("abcd", 12),
				pair("xy", 50), pair("xyzw", 40));
		assertEquals(Arrays.asList("ab", "abcd", "xyzw"), texts(dynamic.select(made)));

		Selector<Pair<SubstitutionString, Double>> hard = new PairwiseHardThresholdSelector(17.99);
		assertEquals(Arrays.asList("ab", "cd", "xy", "xyzw"), texts(hard.select(made)));

		// the chain, in LearnService's order
		Selector<Pair<SubstitutionString, Double>> chain = new SelectorChain(Arrays.asList(window, dynamic, hard));
		assertEquals(Arrays.asList("ab", "xyzw"), texts(chain.select(made)));
	}
}
