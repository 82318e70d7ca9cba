/*
 * Checks UiService's editing operations over a web-service call: node locations, edges between two
 * stored vertices, new node tables and relations, and action nodes. Each test creates its own rows
 * under a run-unique TAG and removes them in a finally block, so a failed assertion still cleans
 * up. Results are checked through the strings the service returns and through direct SQL queries.
 */
package ai.service;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceCall;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The editing operations of UiService: node positions, edges, node tables, relations, command-node masters. */
class UiServiceEditTest {

	static final String TAG = "e" + System.nanoTime();
	static final AiServiceCall call = new AiServiceCall();
	static String url;

	@BeforeAll
	static void publish() throws Exception {
		url = Services.publish(new UiService());
	}

	/**
	 * Returns only the first element of the reply.
	 */
	static String ws(String op, Object... args) {
		return call.callWS(url, op, args)[0];
	}

	@Test
	void positionsAreStoredReadAndDeleted() throws Exception {
		// A negative nid between -1 and -1000000000 that changes with each run.
		String nid = Long.toString(-1 - System.nanoTime() % 1000000000);
		try {
			// A 2D location answers "1", and a 3D orientation for the same nid answers "2".
			assertEquals("1", ws("addNodeLocation", nid, "10", "20"));
			assertEquals("2", ws("addSolidNodeLocation", nid, "1.5", "0", "-2"));
			// Both are merged into one JSON object: locx and locy as integers, and the orientation
			// as doubles ("0" becomes 0.0, "-2" becomes -2.0).
			String json = "{\"nid\":" + nid + ",\"locx\":10,\"locy\":20,\"ox\":1.5,\"oy\":0.0,\"oz\":-2.0}";
			assertEquals(json, ws("getLocation", nid, "thyroid_relation"));
			// The nid "-1" has no location, so the list holds one entry.
			assertEquals("[" + json + "]", ws("getLocations", new String[] { nid, "-1" }, "thyroid_relation"));
			// A coordinate that isn't a number is answered with "-7".
			assertEquals("-7", ws("addNodeLocation", nid, "x", "20"));
			assertEquals(" 删除成功！ ", ws("deleteLocation", nid, "10", "20"));
			assertEquals("{}", ws("getLocation", nid, "thyroid_relation"));
		} finally {
			sql("DELETE FROM ai_ui_location WHERE nid = " + nid);
		}
	}

	@Test
	void edgesNodeTablesAndRelationsAreAdded() throws Exception {
		UniService uni = new UniService();
		String a = uni.addVertex("thyroid", "<params><name>" + TAG + "甲</name></params>");
		String b = uni.addVertex("malady", "<params><name>" + TAG + "乙</name></params>");
		try {
			// Adds the edge a -> b in aspect 1 and returns its eid. The query checks it through
			// the unindex row that points into ai_aspect_thyroid_relation.
			String e = ws("addLineInfo", a, b, "1");
			assertEquals(a, query("SELECT a.parent_uid FROM ai_unindex_edge u JOIN ai_aspect_thyroid_relation a ON a.id = u.sub_id_in_table"
					+ " WHERE u.sub_aspect_table_index = 1 AND u.eid = " + e));
			assertEquals("3", ws("deleteLineInfo", a, b, "1"));
			assertNull(query("SELECT eid FROM ai_unindex_edge WHERE eid = " + e));
			// A second delete of the same edge finds nothing and answers "-1".
			assertEquals("-1", ws("deleteLineInfo", a, b, "1"));

			// Registers the node table under alias TAG in category "default". The query expects
			// the category link to have cid 1.
			String sub = ws("addNodeTable", TAG, "ai.vertex.node.BaseNode", "1", "1", "node", "default");
			assertEquals(TAG, query("SELECT s.alias FROM ai_subindex_node s JOIN ai_subindex_node_category c ON c.sub_id = s.sub_id"
					+ " WHERE c.cid = 1 AND s.sub_id = " + sub));
			assertEquals("name_desc_comments", uni.getFieldName(TAG));
			// A second table with the same alias is refused with "-8", as is a second relation
			// with the same name below.
			assertEquals("-8", ws("addNodeTable", TAG, "ai.vertex.node.BaseNode", "1", "1", "node", "default"));

			String rid = ws("addRelation", TAG, "关系", "d", "1", ".*");
			assertTrue(ws("getRelation").contains("{\"id\":" + rid + ",\"name\":\"" + TAG + "\",\"chinese\":\"关系\",\"desc\":\"d\","
					+ "\"uni_direction\":1,\"regex\":\".*\",\"rel_keyword_group\":0}"));
			assertEquals("-8", ws("addRelation", TAG, "关系", "d", "1", ".*"));
		} finally {
			uni.deleteVertex(a);
			uni.deleteVertex(b);
			// The category links go first because their subquery reads the ai_subindex_node row
			// deleted next. The node table created for TAG is dropped as well.
			sql("DELETE FROM ai_subindex_node_category WHERE sub_id IN (SELECT sub_id FROM ai_subindex_node WHERE alias = '" + TAG + "')",
					"DELETE FROM ai_subindex_node WHERE alias = '" + TAG + "'", "DROP TABLE IF EXISTS ai_node_" + TAG,
					"DELETE FROM ai_meta_relation WHERE name = '" + TAG + "'");
		}
	}

	@Test
	void actionsAreAddedRegisteredAndFound() throws Exception {
		String name = TAG + "动作";
		// Finds the action's nid by joining the unindex row to its ai_node_action row under the
		// alias "action".
		String rows = "SELECT u.nid FROM ai_unindex_node u JOIN ai_node_action t ON t.node_id = u.sub_id_in_table"
				+ " JOIN ai_subindex_node s ON s.sub_id = u.sub_node_table_index AND s.alias = 'action' WHERE t.name = '" + name + "'";
		try {
			assertEquals(" 添加成功！", ws("addAction", "0", name, "d", "cmd", "-name 'a*'"));
			assertEquals(" 已经存在！", ws("addAction", "0", name, "other", "cmd", "arg"));
			assertTrue(ws("getActionName").contains(name));
			// Setting aspect 1 adds it, setting 1 again changes nothing, and setting 2 replaces
			// it. findOneAction then shows asp '2'.
			assertEquals(" 添加成功！", ws("uaddAction", name, "1"));
			assertEquals(" 未做任何修改 ！", ws("uaddAction", name, "1"));
			assertEquals(" 修改成功！", ws("uaddAction", name, "2"));
			// The single quotes inside the argument come back escaped with backslashes.
			assertEquals("({'name':'" + name + "','desc':'d','command':'cmd','argument':'-name \\'a*\\'','asp':'2'})", ws("findOneAction", name));
			assertEquals(name, ws("findCmdById", query(rows)));
			assertTrue(ws("getMulNode").contains("\"name\":\"" + name + "\""));
		} finally {
			// The action may have no index row if the test failed early, so the index rows are
			// deleted only when a nid is found.
			String uid = query(rows);
			if (null != uid) {
				sql("DELETE FROM ai_zindex_dict WHERE uid = " + uid, "DELETE FROM ai_unindex_node WHERE nid = " + uid,
						"DELETE FROM ai_unindex_hash WHERE uid = " + uid);
			}
			sql("DELETE FROM ai_node_action WHERE name = '" + name + "'");
		}
	}
}
