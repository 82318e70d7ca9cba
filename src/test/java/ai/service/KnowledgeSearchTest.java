/*
 * Tests KnowledgeService's tree searches over SOAP, and the matchers and searches behind them, on
 * a private category. setUp creates a node table and subindex rows, seven vertices named P plus
 * NAMES and five edges, then has ClusterRankInit write rank files for TAG. tearDown removes the
 * vertices, rows, table and rank files. It deletes the rank folder and its parent only if they did
 * not exist before, then checks that no hash entry starting with P remains. trees and collect turn
 * a search answer into lists of names, checking each node's prefix and uid on the way.
 */
package ai.service;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceCall;
import ai.client.migrate.ClusterRankInit;
import ai.dao.asynchron.SelectedPhraseFrequencyTable;
import ai.dao.joins.NodeCachingFactorsDao;
import ai.dao.joins.NodeFactorsDao;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.index.unindex.impl.UniHash;
import ai.learning.select.ResidNodeFilterParam;
import ai.simulate.search.InputProximityMatcher;
import ai.simulate.search.InputProximityMatchers;
import ai.simulate.search.KGTreeSearch;
import ai.simulate.search.QATreeSearch;
import ai.simulate.search.TreeSearchResult;
import ai.utils.AiGlobal;
import ai.utils.XmlUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * KnowledgeService's tree searches (searchKG, simulatingTree) over SOAP, on a category of its own
 * ranked by ClusterRankInit: 圣地 -> 古塔, 钟楼, 石碑; 古塔 -> 宝顶 (one cluster) and 云海 -> 日出 (another).
 */
class KnowledgeSearchTest {

	static final String TAG = "ks" + System.nanoTime();
	/** A prefix of Chinese numerals, so that the names are Chinese keywords of their own. */
	static final String P;
	static {
		// The last 9 digits of nanoTime, each mapped by c - '0' to a numeral: digits ending 305
		// end the prefix in 叁零伍.
		StringBuilder sb = new StringBuilder();
		String digits = String.valueOf(System.nanoTime());
		for (char c : digits.substring(digits.length() - 9).toCharArray()) {
			sb.append("零壹贰叁肆伍陆柒捌玖".charAt(c - '0'));
		}
		P = sb.toString();
	}
	/**
	 * The table name carries TAG, so each run creates its own.
	 */
	static final String TABLE = "ai_node_" + TAG;
	static final String[] NAMES = { "圣地", "古塔", "钟楼", "石碑", "宝顶", "云海", "日出" };
	/**
	 * Name to uid, filled in setUp and used by edge and by every assertion.
	 */
	static final Map<String, Integer> uid = new HashMap<>();
	static final AiServiceCall call = new AiServiceCall();
	static final Gson gson = new Gson();
	static final UniService uni = new UniService();
	static File rank;
	static boolean rankExisted;
	static boolean dataExisted;
	static String url;

	@BeforeAll
	static void setUp() throws Exception {
		rank = new File(AiGlobal.CLUSTER_RANK_FILE_DIR);
		rankExisted = rank.exists();
		dataExisted = rank.getParentFile().exists();
		// The subindex row naming the table comes first, then the table, the category, and the
		// link between them.
		sql("INSERT INTO ai_subindex_node (alias, table_name, class_name, attr_gid, type) VALUES ('" + TAG + "', '" + TABLE
				+ "', 'ai.vertex.node.BaseNode', 0, 'node')",
				"CREATE TABLE " + TABLE + " (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT)",
				"INSERT INTO ai_subindex_category (name, `desc`) VALUES ('" + TAG + "', 'd')",
				"INSERT INTO ai_subindex_node_category (sub_id, cid) SELECT n.sub_id, c.cid FROM ai_subindex_node n,"
						+ " ai_subindex_category c WHERE n.alias = '" + TAG + "' AND c.name = '" + TAG + "'");
		for (String name : NAMES) {
			int u = Integer.parseInt(uni.addVertex(TAG, "<params><name>" + P + name + "</name><desc>d</desc></params>"));
			assertTrue(u > 0);
			uid.put(name, u);
		}
		edge("圣地", "古塔");
		edge("圣地", "钟楼");
		edge("圣地", "石碑");
		edge("古塔", "宝顶");
		edge("云海", "日出");
		// Runs after every edge exists, so the clusters reflect them.
		assertTrue(new ClusterRankInit().init(AiGlobal.CLUSTER_RANK_FILE_DIR, TAG));
		url = Services.publish(new KnowledgeService());
	}

	static void edge(String parent, String child) {
		// The direction "->" has its > escaped inside the XML.
		assertTrue(Integer.parseInt(uni.addEdge("thyroid_relation", "<edge><parent_uid>" + uid.get(parent) + "</parent_uid><child_uid>"
				+ uid.get(child) + "</child_uid><direction>-&gt;</direction></edge>")) > 0);
	}

	@AfterAll
	static void tearDown() throws Exception {
		// Skipped when setUp failed before adding any vertex.
		if (!uid.isEmpty()) {
			uni.deleteVertices(new ArrayList<>(uid.values()));
		}
		sql("DELETE FROM ai_subindex_node_category WHERE sub_id = (SELECT sub_id FROM ai_subindex_node WHERE alias = '" + TAG + "')",
				"DELETE FROM ai_subindex_category WHERE name = '" + TAG + "'", "DELETE FROM ai_subindex_node WHERE alias = '" + TAG + "'",
				"DROP TABLE IF EXISTS " + TABLE);
		FileUtils.deleteDirectory(new File(rank, TAG));
		if (!rankExisted) {
			FileUtils.deleteDirectory(rank);
		}
		if (!dataExisted) {
			// File.delete fails on a non-empty folder, so the parent goes only when empty.
			rank.getParentFile().delete(); // only when left empty
		}
		assertNull(query("SELECT uid FROM ai_unindex_hash WHERE plain_text LIKE '" + P + "%'"));
	}

	static String ws(String op, Object... args) {
		return call.callWS(url, op, args)[0];
	}

	/** The node names of each Tree of the XML, in order (each tree's names in document order). */
	static List<List<String>> trees(String xml) {
		List<List<String>> trees = new ArrayList<>();
		for (Object tree : XmlUtil.xml2Doc(xml).getRootElement().elements("Tree")) {
			List<String> names = new ArrayList<>();
			collect((Element) tree, names);
			trees.add(names);
		}
		return trees;
	}

	static void collect(Element parent, List<String> names) {
		for (Object o : parent.elements("Node")) {
			Element node = (Element) o;
			// Each node text must be P plus a name whose uid equals the node's uid attribute.
			assertEquals(P, node.attributeValue("text").substring(0, P.length()));
			assertEquals(uid.get(node.attributeValue("text").substring(P.length())), Integer.valueOf(node.attributeValue("uid")));
			names.add(node.attributeValue("text").substring(P.length()));
			// Recursing after adding gives pre-order: a parent before its children.
			collect(node, names);
		}
	}

	@Test
	void searchKGGivesTheSubtreesSpanningTheKeywordsBestFirst() {
		// The keywords come in two groups, a and b.
		String xml = ws("searchKG", "<Query><a>" + P + "钟楼，" + P + "古塔</a><b>" + P + "云海</b></Query>", TAG);
		// 古塔 and 钟楼 meet at 圣地 (weight 2); 云海 alone (weight 1); 石碑 and 宝顶 are not asked for
		assertEquals(Arrays.asList(Arrays.asList("圣地", "古塔", "钟楼"), Arrays.asList("云海")), trees(xml));
		assertEquals("SearchResult", XmlUtil.xml2Doc(xml).getRootElement().getName());
		// An unknown keyword yields a SearchResult with no Tree.
		assertEquals(0, trees(ws("searchKG", "<Query><a>" + P + "无此</a></Query>", TAG)).size());
	}

	@Test
	void simulatingTreeAnswersFromTheRankedClusterOnceSearched() throws Exception {
		String request = gson.toJson(Map.of("question", P + "古塔", "category", TAG));
		Map<String, Object> reply = gson.fromJson(ws("simulatingTree", request), new TypeToken<Map<String, Object>>() {
		}.getType());
		// first asked: the search runs in the background; the answer is the empty hint with priority 0
		assertEquals("[--联动空提示--]", reply.get("answer"));
		assertEquals(0.0, reply.get("priority"));
		// Polls up to 100 times, 200 ms apart (20 s), until the answer is no longer the empty
		// hint.
		for (int i = 0; i < 100 && "[--联动空提示--]".equals(reply.get("answer")); i++) {
			Thread.sleep(200);
			reply = gson.fromJson(ws("simulatingTree", request), new TypeToken<Map<String, Object>>() {
			}.getType());
		}
		// the question's node with what hangs below it in the cluster tree
		assertEquals(P + "古塔" + P + "宝顶", reply.get("answer"));
		assertEquals(50.0, reply.get("priority"));
	}

	@Test
	void matcherAndSearchRules() throws Exception {
		Map<String, Object> params = new HashMap<>();
		params.put("factorsDao", new NodeCachingFactorsDao(new NodeFactorsDao()));
		params.put("freqTable", new SelectedPhraseFrequencyTable(1024));
		params.put("unihash", new UniHash());
		params.put("residParam", new ResidNodeFilterParam(8, 0.05, 2));
		// Matcher of kind 5, built from the parameters above.
		InputProximityMatcher<? super String> matcher = InputProximityMatchers.getProximityMatcher(String.class, 5, params);
		Set<Integer> ours = new HashSet<>(uid.values());

		// exact text 1; a keyword holding a node's text |t|/|k|; a node's text holding the keyword |k|/|t|
		assertEquals(Map.of(uid.get("古塔"), 1.0), matcher.match(Arrays.asList(P + "古塔"), ours));
		String longer = P + "古塔之巅";
		// With P 9 characters long, 古塔 has text length 11 and longer has 13, so the score is
		// 11/13.
		assertEquals(Map.of(uid.get("古塔"), (P.length() + 2.0) / longer.length()), matcher.match(Arrays.asList(longer), ours));
		// The 10-character keyword P+宝 lies inside the 11-character text P+宝顶: 10/11.
		assertEquals(Map.of(uid.get("宝顶"), (P.length() + 1.0) / (P.length() + 2)), matcher.match(Arrays.asList(P + "宝"), ours));
		// kind 3 matches the same texts without parameters
		assertEquals(Map.of(uid.get("日出"), 1.0),
				InputProximityMatchers.getProximityMatcher(String.class, 3, new HashMap<String, String>()).match(Arrays.asList(P + "日出"), ours));

		try (FileDirectoryClusterRankReader dao = new FileDirectoryClusterRankReader(Paths.get(AiGlobal.CLUSTER_RANK_FILE_DIR), TAG)) {
			// KG: the matched node alone; QA: with its descendants; a wildcard is cut out of the keyword
			List<TreeSearchResult> kg = new KGTreeSearch(matcher, dao).searchTree(Arrays.asList(P + "古塔"));
			assertEquals(1, kg.size());
			assertEquals(Set.of(uid.get("古塔")), new HashSet<>(kg.get(0).getTree().getVertices()));
			// 什么 is cut out as a wildcard, leaving exactly P+古塔, hence weight 1.0 and the subtree
			// rooted at 古塔.
			List<TreeSearchResult> qa = new QATreeSearch(matcher, dao).searchTree(Arrays.asList(P + "古塔什么"), Set.of("什么"), 10);
			assertEquals(Set.of(uid.get("古塔"), uid.get("宝顶")), new HashSet<>(qa.get(0).getTree().getVertices()));
			assertEquals(uid.get("古塔"), qa.get(0).getTree().getRoot());
			assertEquals(1.0, qa.get(0).getWeight());
			// the limit keeps the best
			List<TreeSearchResult> one = new KGTreeSearch(matcher, dao).searchTree(Arrays.asList(P + "云海", P + "石碑", P + "宝顶"), 1);
			assertEquals(1, one.size());
			assertEquals(Set.of(uid.get("圣地"), uid.get("古塔"), uid.get("石碑"), uid.get("宝顶")),
					new HashSet<>(one.get(0).getTree().getVertices()));
		}
	}
}
