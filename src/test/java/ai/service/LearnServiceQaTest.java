/*
 * Tests of LearnService's question/answer store, instruction extraction and tree association. The
 * service is published once and reached over SOAP, except in the last test, which calls associate
 * on the same instance directly. Each test makes rows named after TAG and removes them in a
 * finally block. Replies are checked, and so are the index rows written beside the pairs.
 */
package ai.service;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceCall;
import ai.client.migrate.ClusterRankInit;
import ai.keywords.SubstitutionUtil;
import ai.learning.bean.InstructionBean;
import ai.learning.service.CategoryInstanceService;
import ai.utils.AiGlobal;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * LearnService's question/answer store, instructions and tree associations, over SOAP where they
 * are operations.
 */
class LearnServiceQaTest {

	/**
	 * The nanoTime suffix keeps category, node and table names apart between runs, and cleanup
	 * finds the test's rows by this prefix.
	 */
	static final String TAG = "lq" + System.nanoTime();
	static final AiServiceCall call = new AiServiceCall();
	static final Gson gson = new Gson();
	static final UniService uni = new UniService();
	/**
	 * Kept as a field because the association test calls the very instance that is published.
	 */
	static LearnService learn;
	static String url;

	@BeforeAll
	static void publish() throws Exception {
		learn = new LearnService();
		url = Services.publish(learn);
	}

	/**
	 * Each operation used here answers with one string, so only the first element of the reply
	 * array is read.
	 */
	static String ws(String op, Object... args) {
		return call.callWS(url, op, args)[0];
	}

	/**
	 * Gson reads every JSON number into a Double, which is why counts and ids are compared as 2.0
	 * or cast from Double.
	 */
	static Map<String, Object> map(String json) {
		return gson.fromJson(json, new TypeToken<Map<String, Object>>() {
		}.getType());
	}

	@Test
	void qaPairsOfACategoryAreAddedListedReadChangedAndDeleted() throws Exception {
		// The instance id is the cid of the stored pairs, which the finally block deletes by.
		int instance = new CategoryInstanceService().addCategoryInstance(TAG);
		assertTrue(instance > 0);
		String node = TAG + "甲";
		// The question below contains this node's name, so the question side of the index can be
		// joined to this uid.
		int uid = Integer.parseInt(uni.addVertex("thyroid", "<params><name>" + node + "</name><desc>d</desc></params>"));
		assertTrue(uid > 0);
		try {
			String pair = "{\"question\":\"" + node + "是什么？\",\"answer\":\"一种节点。\",\"category\":\"" + TAG
					+ "\",\"classId\":\"c1\",\"typeId\":1,\"filename\":\"f.txt\"}";
			assertEquals("{\"status\":\"success\"}", ws("addQaDetail", pair));
			// A pair without a question gets "[]" back instead of a status.
			assertEquals("[]", ws("addQaDetail", "{\"answer\":\"a\",\"category\":\"" + TAG + "\"}"));
			// Appending x to the category names no instance, so the add fails.
			assertEquals("{\"status\":\"failed\"}", ws("addQaDetail", pair.replace(TAG + "\",", TAG + "x\",")));
			// The migrated pair gives typeId as a string, not a number.
			assertEquals("[]", ws("migrateQuestionAnswers", "[{\"question\":\"第二问？\",\"answer\":\"第二答\",\"classId\":\"c2\","
					+ "\"typeId\":\"2\",\"filename\":\"g.txt\"}]", TAG));

			// pages of one pair, by qid; the count is of the whole category
			Map<String, Object> page = map(ws("getQaList", TAG, 2, 1));
			// Page 2 with size 1 over the two stored pairs: totalRow 2, totalPage 2/1 = 2.
			assertEquals(2.0, page.get("totalRow"));
			assertEquals(2.0, page.get("totalPage"));
			assertEquals(2.0, page.get("pageNumber"));
			assertEquals(1.0, page.get("pageSize"));
			List<?> list = (List<?>) page.get("list");
			assertEquals(1, list.size());
			assertEquals("第二问？", ((Map<?, ?>) list.get(0)).get("question"));
			// The second page holds the migrated pair, and page 1 holds the first, so their qids
			// identify both pairs.
			int second = ((Double) ((Map<?, ?>) list.get(0)).get("qid")).intValue();
			int first = ((Double) ((Map<?, ?>) ((List<?>) map(ws("getQaList", TAG, 1, 1)).get("list")).get(0)).get("qid"))
					.intValue();

			Map<String, Object> detail = map(ws("getQaDetail", first));
			assertEquals(node + "是什么？", detail.get("question"));
			assertEquals("一种节点。", detail.get("answer"));
			assertEquals(TAG, detail.get("category"));
			assertEquals("c1", detail.get("classId"));
			assertEquals(1.0, detail.get("typeId"));
			assertEquals("f.txt", detail.get("filename"));
			// the question names the node
			assertEquals("Q", query("SELECT group_concat(side) FROM ai_qa_index WHERE qid = " + first + " AND uid = " + uid));

			// a changed answer is stored and indexed again; an unchanged pair is passed over
			detail.put("answer", "答案是" + node + "。");
			// The map read back is sent whole, with only the answer changed.
			assertEquals("{\"status\":\"success\"}", ws("updateQaDetail", gson.toJson(detail)));
			assertEquals("答案是" + node + "。", map(ws("getQaDetail", first)).get("answer"));
			// Once the answer also names the node, the qid has both an A row and a Q row; ORDER BY
			// keeps the joined text fixed.
			assertEquals("A,Q", query("SELECT group_concat(side ORDER BY side) FROM ai_qa_index WHERE qid = " + first));
			// A pair exactly as stored is sent back, and the reply "{}" reports nothing updated.
			assertEquals("{}", ws("updateQaDetails", "[" + ws("getQaDetail", first) + "]"));

			// Both qids go in one call, and the checks below show the index rows go with them.
			assertEquals("{\"status\":\"success\"}", ws("deleteQaDetail", "[" + first + "," + second + "]"));
			assertEquals(0.0, map(ws("getQaList", TAG, 1, 10)).get("totalRow"));
			assertEquals("0", query("SELECT count(*) FROM ai_qa_index WHERE qid IN (" + first + "," + second + ")"));
		} finally {
			// The index rows go first, because their subquery finds the qids through ai_qa_pair
			// rows that the next statement deletes.
			sql("DELETE FROM ai_qa_index WHERE qid IN (SELECT qid FROM ai_qa_pair WHERE cid = " + instance + ")",
					"DELETE FROM ai_qa_pair WHERE cid = " + instance);
			new CategoryInstanceService().deleteCategoryInstance(instance);
			uni.deleteVertex(Integer.toString(uid));
		}
	}

	@Test
	void questionsOfAnArticleBecomeInstructions() throws Exception {
		// Lines ending in ？ or ? are questions, and the lines after them up to the next question
		// are the answer, trimmed and with blank lines dropped. The opening line and the question
		// left without an answer are not used.
		String article = "前言，不是问题。\n什么是测试？\n测试是检查。\n  它有两步。  \n\n没有答案的问题？\n为什么? \n因为。";
		List<Map<String, String>> instructions = gson.fromJson(ws("getInstructions", article, "", ""),
				new TypeToken<List<Map<String, String>>>() {
				}.getType());
		// "  它有两步。  " is trimmed and joined to the line above with \n, and "为什么? " loses its
		// trailing space.
		assertEquals(Arrays.asList(Map.of("instruction", "什么是测试？", "input", "", "output", "测试是检查。\n它有两步。"),
				Map.of("instruction", "为什么?", "input", "", "output", "因为。")), instructions);
	}

	/** The names a tree's text is made of (each a TAG and one character), in order. */
	static List<String> names(String text) {
		// Cuts the text into pieces of TAG length plus one, e.g. TAG根TAG枝 gives TAG根 and TAG枝, and
		// fails if a piece does not start with TAG.
		List<String> result = new ArrayList<>();
		for (int i = 0; i < text.length(); i += TAG.length() + 1) {
			assertTrue(text.startsWith(TAG, i), text);
			result.add(text.substring(i, i + TAG.length() + 1));
		}
		assertTrue(!result.isEmpty());
		return result;
	}

	@Test
	void substitutedTextsAreAssociatedAlongTheirClusterTrees() throws Exception {
		// The node table and its subindex row are registered under alias TAG, so addVertex(TAG,
		// ...) below stores into this table.
		String table = "ai_node_" + TAG;
		File rank = new File(AiGlobal.CLUSTER_RANK_FILE_DIR, TAG);
		List<Integer> uids = new ArrayList<>();
		// The category link is inserted last because it selects the sub_id and cid of the two rows
		// inserted before it.
		sql("INSERT INTO ai_subindex_node (alias, table_name, class_name, attr_gid, type) VALUES ('" + TAG + "', '" + table
				+ "', 'ai.vertex.node.BaseNode', 0, 'node')",
				"CREATE TABLE " + table + " (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT)",
				"INSERT INTO ai_subindex_category (name, `desc`) VALUES ('" + TAG + "', 'd')",
				"INSERT INTO ai_subindex_node_category (sub_id, cid) SELECT n.sub_id, c.cid FROM ai_subindex_node n,"
						+ " ai_subindex_category c WHERE n.alias = '" + TAG + "' AND c.name = '" + TAG + "'");
		try {
			for (String suffix : new String[] { "根", "枝", "叶" }) {
				int uid = Integer.parseInt(uni.addVertex(TAG, "<params><name>" + TAG + suffix + "</name><desc>d</desc></params>"));
				assertTrue(uid > 0);
				uids.add(uid);
			}
			// Two edges make the chain 根 → 枝 → 叶. The direction is written -&gt; because it sits
			// inside XML.
			for (int i = 1; i < 3; i++) {
				assertTrue(Integer.parseInt(uni.addEdge("thyroid_relation", "<edge><parent_uid>" + uids.get(i - 1)
						+ "</parent_uid><child_uid>" + uids.get(i) + "</child_uid><direction>-&gt;</direction></edge>")) > 0);
			}
			// The cluster rank of TAG has to exist before associate is called with that name.
			assertTrue(new ClusterRankInit().init(AiGlobal.CLUSTER_RANK_FILE_DIR, TAG));

			// one tree over the three nodes: one instruction per edge, each on the path from the root
			List<InstructionBean<String>> beans = learn.associate(
					SubstitutionUtil.parallelFuzzySubstitution(Arrays.asList(TAG + "叶，" + TAG + "枝，" + TAG + "根")), TAG, 3);
			// A JSON round trip reads the beans as plain maps of strings.
			List<Map<String, String>> read = gson.fromJson(gson.toJson(beans), new TypeToken<List<Map<String, String>>>() {
			}.getType());
			// The tree has two edges, so there are two instructions.
			assertEquals(2, read.size(), read.toString());
			// The first instruction is the root path alone; every later one extends it.
			String root = read.get(0).get("input");
			assertEquals(root, read.get(0).get("instruction"));
			Set<String> seen = new HashSet<>();
			for (Map<String, String> bean : read) {
				assertEquals(root, bean.get("input"));
				assertTrue(bean.get("instruction").startsWith(root), bean.toString());
				seen.addAll(names(bean.get("instruction")));
				seen.addAll(names(bean.get("output")));
			}
			// Between them, the instructions and outputs name all three nodes.
			assertEquals(new HashSet<>(Arrays.asList(TAG + "根", TAG + "枝", TAG + "叶")), seen);
			// A text naming only the root yields no instruction.
			assertEquals(0, learn.associate(SubstitutionUtil.parallelFuzzySubstitution(Arrays.asList(TAG + "根")), TAG, 3).size());
		} finally {
			// uids is empty when the first addVertex failed.
			if (!uids.isEmpty()) {
				uni.deleteVertices(uids);
			}
			// The link row goes before the category and node rows it refers to, and the table is
			// dropped last.
			sql("DELETE FROM ai_subindex_node_category WHERE sub_id = (SELECT sub_id FROM ai_subindex_node WHERE alias = '" + TAG
					+ "')", "DELETE FROM ai_subindex_category WHERE name = '" + TAG + "'",
					"DELETE FROM ai_subindex_node WHERE alias = '" + TAG + "'", "DROP TABLE IF EXISTS " + table);
			FileUtils.deleteDirectory(rank);
		}
		// Checked after cleanup, so deleting the vertices must also have removed their hash rows.
		assertNull(query("SELECT uid FROM ai_unindex_hash WHERE plain_text LIKE '" + TAG + "%'"));
	}
}
