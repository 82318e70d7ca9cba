/*
 * Builds a small graph in the thyroid and malady node tables, linked through the thyroid_relation
 * aspect, then checks UiService's browsing operations against it over a web-service call. The
 * @BeforeAll step publishes the service and stores six vertices and six edges, and each test reads
 * the JSON or uid arrays the operations return. Expected fragments are assembled from the stored
 * uids and the run-unique TAG. Most checks look only for their fragment, because the tables can
 * hold other rows. The @AfterAll step deletes the vertices and the dictionary words tagged by the
 * run.
 */
package ai.service;

import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceCall;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The browsing operations of UiService over a small graph stored through UniService. */
class UiServiceBrowseTest {

	/**
	 * A per-run prefix for every name, description and dictionary word, so the fragments stay
	 * unique and cleanup can match rows by "LIKE TAG%".
	 */
	static final String TAG = "b" + System.nanoTime();
	static final AiServiceCall call = new AiServiceCall();
	static final UniService uni = new UniService();
	static String url, r, a, b, c, d, e, ra, rb, ac, da, ab, be;

	/**
	 * Stores a vertex whose name is TAG + name and whose description is TAG + "d", and returns its
	 * uid as a string.
	 */
	static String node(String table, String name) {
		return uni.addVertex(table, "<params><name>" + TAG + name + "</name><desc>" + TAG + "d</desc></params>");
	}

	/**
	 * The direction "->" is written as "-&gt;" because the edge is sent as XML.
	 */
	static String edge(String parent, String child) {
		return uni.addEdge("thyroid_relation", "<edge><parent_uid>" + parent + "</parent_uid><child_uid>" + child
				+ "</child_uid><direction>-&gt;</direction></edge>");
	}

	static String[] ws(String op, Object... args) {
		return call.callWS(url, op, args);
	}

	/**
	 * The form the service uses for a node inside some replies, with the nid quoted as a string.
	 * Other replies below write the nid unquoted.
	 */
	static String json(String nid, String name) {
		return "{\"nid\":\"" + nid + "\",\"name\":\"" + TAG + name + "\"}";
	}

	/** r -> a, r -> b, a -> c, d -> a, a -> b, b -> e; c, d, e are maladies. */
	@BeforeAll
	static void store() throws Exception {
		url = Services.publish(new UiService());
		// Added before the root vertex is stored. It is removed again in remove() through its
		// ai_dict_userch row.
		uni.addUserDictWords("[\"" + TAG + "根\"]");
		r = node("thyroid", "根");
		a = node("thyroid", "甲");
		b = node("thyroid", "乙");
		c = node("malady", "丙");
		d = node("malady", "丁");
		e = node("malady", "戊");
		// Edges are stored after all six vertices because each edge needs both endpoint uids.
		ra = edge(r, a);
		rb = edge(r, b);
		ac = edge(a, c);
		da = edge(d, a);
		ab = edge(a, b);
		be = edge(b, e);
	}

	@AfterAll
	static void remove() throws Exception {
		List<Integer> uids = new ArrayList<Integer>();
		for (String uid : new String[] { r, a, b, c, d, e }) {
			uids.add(Integer.parseInt(uid));
		}
		uni.deleteVertices(uids);
		// The ai_unindex_dict rows are deleted first because their subquery looks up the
		// ai_dict_userch rows that the second statement removes.
		sql("DELETE FROM ai_unindex_dict WHERE sub_dict_table_index = 3 AND sub_id_in_table IN "
				+ "(SELECT id FROM ai_dict_userch WHERE word LIKE '" + TAG + "%')",
				"DELETE FROM ai_dict_userch WHERE word LIKE '" + TAG + "%'");
	}

	@Test
	void registriesAndVerticesAreListed() {
		// Left without its closing brace so one prefix can either be closed or extended with
		// relationId.
		String aspect = "{\"aspId\":\"1\",\"aspName\":\"ai_aspect_thyroid_relation\"";
		String table = "{\"nodeId\":\"1\",\"nodeName\":\"ai_node_thyroid\"}";
		assertTrue(ws("getAllAspects")[0].contains(aspect + "}"));
		assertTrue(ws("getAspectName", "default")[0].contains(aspect + "}"));
		assertTrue(ws("getAllAspectsRelations")[0].contains(aspect + ",\"relationId\":\"1\"}"));
		assertTrue(ws("getAllNodesType")[0].contains(table));
		assertTrue(ws("getNodeName", "default")[0].contains(table));
		assertTrue(ws("getAllNodes", "1")[0].contains(json(r, "根")));
		// A regex because nodeId isn't known in advance. Here nid is unquoted.
		assertTrue(ws("getSingleNodeInfo", "ai_node_malady", "2")[0].matches(".*\\{\"nid\":" + e + ",\"nodeId\":\\d+,\"name\":\"" + TAG + "戊\",\"desc\":\"" + TAG + "d\"}.*"));
		assertTrue(ws("getNodeAttrGroup")[0].contains("{\"gid\":\"1\",\"seq\":\"0\",\"attr_name\":\"comments\"}"));
		assertTrue(ws("getNodeDescByAlias", "thyroid")[0].contains("\"" + TAG + "d\""));

		// An exact name match finds only the root, while "malady" finds at least the three malady
		// vertices.
		assertArrayEquals(new String[] { r }, ws("findVertex", TAG + "根"));
		assertTrue(List.of(ws("findVertex", "malady")).containsAll(List.of(c, d, e)));
	}

	@Test
	void edgesAndNodesOfAnAspectAreBrowsed() {
		// Only the edges touching a, in the order they were stored. rb and be are left out.
		assertArrayEquals(new String[] { ra, ac, da, ab }, ws("findAllEdgeByNode", a));
		assertArrayEquals(new String[] { "1" }, ws("findAllAspectByNode", a));
		assertTrue(List.of(ws("findAllEdgeByAspect", "thyroid_relation")).containsAll(List.of(ra, rb, ac, da, ab, be)));

		// Only the root's direct children a and b appear, and not c, which hangs below a.
		String mul = "{\"nid\":" + r + ",\"name\":\"" + TAG + "根\",\"children\":[{\"nid\":" + a + ",\"name\":\"" + TAG
				+ "甲\",\"aspID\":1},{\"nid\":" + b + ",\"name\":\"" + TAG + "乙\",\"aspID\":1}]}";
		assertTrue(ws("findAllNodeByAspect", "1")[0].contains(mul));
		assertTrue(ws("getNodeInfoInBatch", "ai_aspect_thyroid_relation", "0", "100000")[0].contains(mul));
		String info = "{\"nid\":" + d + ",\"name\":\"" + TAG + "丁\",\"desc\":\"" + TAG + "d\",\"aspId\":1}";
		assertTrue(ws("getNodeInfoByAspect", "1")[0].contains(info));
		assertTrue(ws("getNodeInfo")[0].contains(info));
		assertTrue(ws("getAspectGlanceInfo")[0].matches(".*\\{ \"aspId\": 1, \"aspName\": \"ai_aspect_thyroid_relation\", \"nodeCnt\": \\d+}.*"));

		String line = "{\"parent_node\":" + json(d, "丁") + ",\"child_node\":" + json(a, "甲") + ",\"aid\":\"1\"}";
		assertTrue(ws("getNodeByAspect", "1")[0].contains(line));
		String all = ws("getAllNodeInfo", "default")[0];
		assertTrue(all.contains(line));
		assertEquals(all, ws("getAllNodeInfo", "default")[0]); // served from the cache
		assertEquals("[]", ws("getAllNodeInfo", "nosuchcategory")[0]); // a category without aspects
	}

	@Test
	void neighborsTwoLevelsDeepCarryTheirLeafCounts() {
		// Neighbours are found along edges in both directions: a's neighbours are r, b, c and d. r
		// and b are already listed, so only c and d appear under a. sectorCount is the number of
		// depth-1 neighbours (a and b = 2). leafCount is the number of depth-2 entries under an
		// entry's parent: 3 for r (c, d, e), 2 for a, 1 for b.
		String level0 = "{\"parent_node\":\"" + r + "\",\"thick\":\"0\",\"aid\":\"0\",\"leafCount\":\"3\",\"neighbor_node\":" + json(r, "根") + "}";
		String level1 = "{\"parent_node\":\"" + r + "\",\"thick\":\"1\",\"aid\":\"1\",\"leafCount\":\"3\",\"neighbor_node\":";
		String underA = "{\"parent_node\":\"" + a + "\",\"thick\":\"2\",\"aid\":\"1\",\"leafCount\":\"2\",\"neighbor_node\":";
		String underB = "{\"parent_node\":\"" + b + "\",\"thick\":\"2\",\"aid\":\"1\",\"leafCount\":\"1\",\"neighbor_node\":";
		assertEquals("[{\"sectorCount\":\"2\"}," + level0 + "," + level1 + json(a, "甲") + "}," + level1 + json(b, "乙") + "},"
				+ underA + json(c, "丙") + "}," + underA + json(d, "丁") + "}," + underB + json(e, "戊") + "}]",
				ws("getNeighbors", r, "2")[0]);
		// At depth 0 only the root entry is returned, and both counts are 0.
		assertEquals("[{\"sectorCount\":\"0\"}," + level0.replace("leafCount\":\"3", "leafCount\":\"0") + "]", ws("getNeighbors", r, "0")[0]);
	}
}
