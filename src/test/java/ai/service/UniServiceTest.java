/*
 * Exercises UniService through web-service calls and checks the results with direct SQL: vertices,
 * hybrids and sets, edges and their weights, aspects, dictionaries, categories, and the cleaning
 * operations. Before all tests, the service is published, its URL is given to the client, and two
 * node tables (a hybrid one and a set one) are registered and created under a run-unique TAG.
 * These tables are dropped after all tests. Each test stores its own vertices and removes them
 * through the service, using the TAG prefix to keep names unique.
 */
package ai.service;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;
import ai.client.UniServiceCall;
import ai.utils.AiServiceXMLUtils;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UniServiceTest {

	static String url;
	static final String TAG = "t" + System.nanoTime();
	static final AiServiceCall call = new AiServiceCall();

	@BeforeAll
	static void publish() throws Exception {
		url = Services.publish(new UniService());
		// Client calls that read AiServiceInfo.WSUniUrl then reach the service just published.
		AiServiceInfo.WSUniUrl = url;
		// Registers the hybrid table with alias TAG+"h" and the set table with alias TAG+"s", both
		// with attr_gid 0, and creates their backing tables.
		sql("INSERT INTO ai_subindex_node (alias, table_name, class_name, attr_gid, type) VALUES ('" + TAG
				+ "h', 'ai_node_" + TAG + "h', 'ai.vertex.hybrid.BaseHybrid', 0, 'hybrid'), ('" + TAG + "s', 'ai_node_"
				+ TAG + "s', 'ai.vertex.set.BaseSet', 0, 'set')",
				"CREATE TABLE ai_node_" + TAG + "h (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT)",
				"CREATE TABLE ai_node_" + TAG + "s (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT)");
	}

	@AfterAll
	static void drop() throws Exception {
		sql("DELETE FROM ai_subindex_node WHERE alias LIKE '" + TAG + "%'", "DROP TABLE ai_node_" + TAG + "h",
				"DROP TABLE ai_node_" + TAG + "s");
	}

	static String node(String name) {
		return "<params><name>" + name + "</name><desc>d</desc><comments>c</comments></params>";
	}

	static String edge(String parent, String child) {
		return "<edge><parent_uid>" + parent + "</parent_uid><child_uid>" + child + "</child_uid><direction>-&gt;</direction></edge>";
	}

	/**
	 * Reads the "UID" entry of a vertex returned as XML.
	 */
	static String uidOf(String xml) throws Exception {
		return AiServiceXMLUtils.xml2Map(xml).get("UID").toString();
	}

	@Test
	void verticesAreStoredReadChangedAndDeleted() throws Exception {
		String a = UniServiceCall.addVertex("thyroid", node(TAG + "甲"));
		String b = UniServiceCall.addVertices("thyroid", new String[] { node(TAG + "乙") }).get(0);
		assertEquals(a, uidOf(UniServiceCall.getVertex(a)));
		assertEquals(b, uidOf(UniServiceCall.getVertexByName("thyroid", TAG + "乙")));
		assertEquals("name_desc_comments", call.callWS(url, "getFieldName", "thyroid")[0]);
		assertEquals(a, UniServiceCall.setVertex(a, "<params><desc>new</desc></params>"));
		assertEquals("new", AiServiceXMLUtils.xml2Map(UniServiceCall.getVertex(a)).get("desc"));
		// Malformed XML is answered with "-7", and an unknown table alias with "-1".
		assertEquals("-7", UniServiceCall.addVertex("thyroid", "<params><name>x</name"));
		assertEquals("-1", UniServiceCall.addVertex("nosuchtable", node("x")));

		// A hybrid and a set each get one ai_bitmap_group row per member, so 2 rows here.
		String h = UniServiceCall.defineHybrid(TAG + "h", "<params><name>h</name></params>", new String[] { a, b });
		String s = UniServiceCall.addSet(TAG + "s", new String[] { a, b });
		assertEquals("2", query("SELECT count(*) FROM ai_bitmap_group WHERE gid = " + h));
		assertEquals("2", query("SELECT count(*) FROM ai_bitmap_group WHERE gid = " + s));
		// each is in the node hash at once, as init hash writes it
		assertEquals(TAG + "甲 " + a, query("SELECT concat(plain_text, ' ', brief_encoding) FROM ai_unindex_hash WHERE uid = " + a));
		// The hybrid's brief_encoding lists its member uids ("a,b"). The set's plain_text joins
		// its members' names.
		assertEquals("h " + a + "," + b, query("SELECT concat(plain_text, ' ', brief_encoding) FROM ai_unindex_hash WHERE uid = " + h));
		assertEquals(TAG + "甲" + TAG + "乙", query("SELECT plain_text FROM ai_unindex_hash WHERE uid = " + s));
		// s was created last, so the highest nid is at least s.
		assertTrue(Integer.parseInt(call.callWS(url, "getMaxNid")[0]) >= Integer.parseInt(s));
		assertEquals("{\"" + a + "\":[\"name\",\"desc\",\"comments\"]}", call.callWS(url, "getAttrNamesByNid", "[" + a + "]")[0]);

		// deleting a member deletes the hybrid and the set that hold it
		assertEquals("3", call.callWS(url, "deleteVertices", (Object) new String[] { a, b })[0]);
		// query returns null when no row matches.
		assertEquals(null, query("SELECT nid FROM ai_unindex_node WHERE nid IN (" + a + "," + b + "," + h + "," + s + ")"));
		assertEquals(null, query("SELECT uid FROM ai_unindex_hash WHERE uid IN (" + a + "," + b + "," + h + "," + s + ")"));
	}

	@Test
	void edgesAreAddedIncrementedChangedAndGoWithTheirVertex() throws Exception {
		String a = UniServiceCall.addVertex("thyroid", node(TAG + "丙"));
		String b = UniServiceCall.addVertex("malady", node(TAG + "丁"));
		String e = UniServiceCall.AddEdge("thyroid_relation", edge(a, b));
		assertEquals(a, AiServiceXMLUtils.xml2Map(UniServiceCall.getEdge(e)).get("parent_uid"));
		// The edge a -> b between the same two vertices, with parent weight 2 and child weight 3.
		String json = "{\"parent_uid\":\"" + a + "\",\"child_uid\":\"" + b
				+ "\",\"parent_weight\":\"2\",\"child_weight\":\"3\",\"edge_direction\":\"1\",\"target_aspect\":\"thyroid_relation\"}";
		// The edge already exists, so left is its eid e and right is false.
		assertEquals("{\"left\":" + e + ",\"right\":false}", call.callWS(url, "addOrIncrementEdge", json)[0]);
		assertEquals("[" + e + "]", call.callWS(url, "incrementEdgeBetween", json)[0]);
		// After the two calls that each carry child_weight 3, the child weight reads 7.
		assertEquals("7", AiServiceXMLUtils.xml2Map(UniServiceCall.getEdge(e)).get("child_weight"));
		// Swaps the endpoints so that b is now the parent. The direction stays "->".
		assertEquals("2", UniServiceCall.setEdge(e, b, a));
		assertEquals(b, AiServiceXMLUtils.xml2Map(UniServiceCall.getEdge(e)).get("parent_uid"));
		assertEquals("->", AiServiceXMLUtils.xml2Map(UniServiceCall.getEdge(e)).get("direction"));
		// The direction "<-" is written as "&lt;-" inside the XML.
		assertEquals("2", call.callWS(url, "setEdge", e, "<edge><direction>&lt;-</direction></edge>")[0]);
		assertEquals("<-", AiServiceXMLUtils.xml2Map(UniServiceCall.getEdge(e)).get("direction"));
		List<String> more = AiServiceXMLUtils.xml2Iterable(UniServiceCall.addEdges("thyroid_relation", new String[] { edge(a, b) }));
		assertEquals(1, more.size());

		// After a is set with empty params, both edges that touch it read back as "".
		assertEquals(a, UniServiceCall.setVertex(a, ""));
		assertEquals("", UniServiceCall.getEdge(e));
		assertEquals("", UniServiceCall.getEdge(more.get(0)));
		call.callWS(url, "deleteVertex", b);
	}

	@Test
	void aspectsDictionariesAndWordsAreRegistered() throws Exception {
		try {
			// Registers an aspect under relation 77, and the lookup by relation 77 returns its
			// alias. A second registration with the same alias is refused with "-8".
			String id = UniServiceCall.addAspect(TAG, null, "ai.aspect.BaseAspect", "77");
			assertTrue(Integer.parseInt(id) > 0);
			assertEquals("-8", UniServiceCall.addAspect(TAG, null, "ai.aspect.BaseAspect", "77"));
			assertEquals("[\"" + TAG + "\"]", UniServiceCall.getAspectAliasByRelation(List.of(77)));
			assertTrue(UniServiceCall.getDictAlias().contains("UserCh"));
			assertTrue(UniServiceCall.getNodeTableAliasByCategory("default").contains("thyroid"));

			// The word is added before the vertex whose name contains it. getWordsInNode then maps
			// the word to that vertex's name.
			assertEquals("success", UniServiceCall.addUserDictWords("[\"" + TAG + "词\"]"));
			String a = UniServiceCall.addVertex("thyroid", node(TAG + "词组"));
			assertEquals("{\"" + TAG + "词\":[\"" + TAG + "词组\"]}", UniServiceCall.getWordsInNode("[\"" + TAG + "词\"]"));
			assertTrue(Integer.parseInt(UniServiceCall.zindexDictInit("UserCh")) > 0);
			call.callWS(url, "deleteVertex", a);
		} finally {
			// As in the browse test, the ai_unindex_dict rows go before the ai_dict_userch rows
			// their subquery reads.
			sql("DELETE FROM ai_subindex_aspect WHERE alias = '" + TAG + "'", "DROP TABLE IF EXISTS ai_aspect_" + TAG,
					"DELETE FROM ai_unindex_dict WHERE sub_dict_table_index = 3 AND sub_id_in_table IN "
							+ "(SELECT id FROM ai_dict_userch WHERE word LIKE '" + TAG + "%')",
					"DELETE FROM ai_dict_userch WHERE word LIKE '" + TAG + "%'");
		}
	}

	@Test
	void categoriesAreAddedLinkedMergedAndDeleted() throws Exception {
		// Returns the new category's cid. A second add with the same name is refused with a
		// message.
		String cid = call.callWS(url, "addCategory", TAG, "d", "c")[0];
		assertEquals(TAG, call.callWS(url, "getCategorieName", cid)[0]);
		assertTrue(call.callWS(url, "getCategories")[0].contains(TAG));
		assertEquals(" 已经存在！", call.callWS(url, "addCategory", TAG, "d", "c")[0]);
		assertEquals(" 添加成功！", call.callWS(url, "addNodeCategory", "1", TAG)[0]);
		assertEquals(" 删除成功！ ", call.callWS(url, "deleteNodeCategory", "1", TAG)[0]);
		// Copies the links of "default" into the new category TAG+"b". Node table 2 is expected
		// among them.
		String copy = call.callWS(url, "duplicateCategory", TAG + "b", "d", "c", "default")[0];
		assertEquals("1", query("SELECT count(*) FROM ai_subindex_node_category WHERE sub_id = 2 AND cid = " + copy));
		// Moves node table 2's link from TAG+"b" to TAG.
		assertEquals(" 修改成功！", call.callWS(url, "updateNodeCategory", "2", TAG + "b", TAG)[0]);
		assertEquals("1", query("SELECT count(*) FROM ai_subindex_node_category WHERE sub_id = 2 AND cid = " + cid));
		// Merging TAG+"b" into TAG removes TAG+"b"'s category row.
		assertEquals(" 合并成功！ ", call.callWS(url, "mergeCategory", TAG, TAG + "b")[0]);
		assertNull(query("SELECT cid FROM ai_subindex_category WHERE name = '" + TAG + "b'"));
		assertEquals(" 删除成功！ ", call.callWS(url, "deleteCategory", TAG)[0]);
		assertEquals(" 操作目标不存在！ ", call.callWS(url, "deleteCategory", TAG)[0]);

		String instance = call.callWS(url, "duplicateCategoryInstance", TAG)[0];
		assertEquals("3", call.callWS(url, "deleteCategoryInstance", instance)[0]);
	}

	@Test
	void cleaningRemovesMissedBrokenDuplicatedAndInvalidEntries() throws Exception {
		// dup has the same name as a, and the edge e hangs on dup, so duplicate cleaning must
		// merge them.
		String a = UniServiceCall.addVertex("thyroid", node(TAG + "戊"));
		String dup = UniServiceCall.addVertex("thyroid", node(TAG + "戊"));
		String b = UniServiceCall.addVertex("malady", node(TAG + "己"));
		String e = UniServiceCall.AddEdge("thyroid_relation", edge(dup, b));
		String h = UniServiceCall.defineHybrid(TAG + "h", "<params><name>h</name></params>", new String[] { a, b });
		String set = UniServiceCall.addSet(TAG + "s", new String[] { a, b });
		String status = TAG + "态", statusUid = "SELECT u.nid FROM ai_unindex_node u JOIN ai_node_status t ON t.node_id = u.sub_id_in_table"
				+ " JOIN ai_subindex_node s ON s.sub_id = u.sub_node_table_index AND s.alias = 'status' WHERE t.name = '" + status + "'";
		UiService ui = new UiService();
		ui.addStatus("0", status, "d");
		ui.uaddStatus(status, "1");
		// A node row is inserted at the next free uid that points to sub_id_in_table -5. a is
		// dropped from the hybrid, and the remaining hybrid and set members are set to uid -9. A
		// struct entry with did -missed refers to the missed uid.
		String missed = call.callWS(url, "getNextAvailableUid")[0];
		sql("INSERT INTO ai_unindex_node (nid, sub_node_table_index, sub_id_in_table) VALUES (" + missed + ", 1, -5)",
				"DELETE FROM ai_bitmap_group WHERE gid = " + h + " AND uid = " + a,
				"UPDATE ai_bitmap_group SET uid = -9 WHERE gid IN (" + h + "," + set + ")");
		sql("INSERT INTO ai_dict_struct (did, struct_encoding) VALUES (-" + missed + ", '(" + missed + " " + a + ")')");

		// Each cleaning pass answers "3".
		for (String op : new String[] { "cleanVertexMissed", "cleanVertexBroken", "cleanVertexDuplicated", "cleanStructInvalid", "cleanQaIndex" }) {
			assertEquals("3", call.callWS(url, op)[0], op);
		}
		assertNull(query("SELECT nid FROM ai_unindex_node WHERE nid IN (" + missed + "," + h + "," + set + ")"));
		// The status node added through UiService is expected to survive the cleaning, so it is
		// deleted by hand.
		String statusNid = query(statusUid);
		assertTrue(ui.findOneStatus(status).startsWith("({'name':'" + status + "'"), statusNid);
		sql("DELETE FROM ai_zindex_dict WHERE uid = " + statusNid, "DELETE FROM ai_unindex_node WHERE nid = " + statusNid,
				"DELETE FROM ai_node_status WHERE name = '" + status + "'");
		assertNull(query("SELECT did FROM ai_dict_struct WHERE did = -" + missed));
		// The edge that hung on dup now has a as its parent, and only one thyroid row with that
		// name is left.
		assertEquals(a, query("SELECT parent_uid FROM ai_aspect_thyroid_relation WHERE child_uid = " + b));
		assertEquals("1", query("SELECT count(*) FROM ai_node_thyroid WHERE name = '" + TAG + "戊'"));
		assertEquals("3", call.callWS(url, "deleteVertices", (Object) new String[] { a, dup, b, e })[0]);
	}
}
