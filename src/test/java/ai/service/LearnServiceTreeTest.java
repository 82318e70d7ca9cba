/*
 * Tests of LearnService's tree jobs over SOAP: persisting and updating encoding trees, learning
 * the structure of a sentence, trimming wrong readings, and reading and migrating candidates.
 * Every vertex name starts with TAG, so helpers find the test's vertices by name across the
 * candidate and target tables. Much of the work finishes on background threads, so checks poll
 * with becoming and gone, and quiet waits for those threads. remove runs quiet before deleting
 * vertices, edges, structure entries, user dictionary words and hash rows, so a late thread cannot
 * write after cleanup.
 */
package ai.service;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceCall;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.DictRepository;
import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.edge.BaseEdge;
import ai.edge.impl.EdgeDirection;
import ai.learn.struct.EncodingTreeUtil;
import ai.mapping.bitmap.impl.BitGroup;
import ai.vertex.BaseVertex;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * LearnService's encoding-tree, edge and candidate jobs (TreeProcess) over SOAP; everything the test
 * adds is removed after each test.
 */
class LearnServiceTreeTest {

	static String url;
	/**
	 * Reducing nanoTime mod 1000000 keeps names short, and the fixed characters around it make TAG
	 * a prefix of every name the test creates.
	 */
	static final String TAG = "树" + System.nanoTime() % 1000000 + "测";
	/**
	 * A, B and C are leaf names; concatenations such as B + C are the names of the hybrids built
	 * over them.
	 */
	static final String A = TAG + "圣地", B = TAG + "古", C = TAG + "塔";
	static final AiServiceCall call = new AiServiceCall();
	static final Gson gson = new Gson();
	/** The node and hybrid tables the test's vertices may be in. */
	static final String[] TABLES = { "ai_node_nodeCandidate", "ai_node_hybridCandidate", "ai_node_thyroid", "ai_node_relation" };

	@BeforeAll
	static void publish() throws Exception {
		url = Services.publish(new LearnService());
	}

	/**
	 * Returns null instead of failing when the reply is null or empty.
	 */
	static String call(String op, Object... args) {
		String[] reply = call.callWS(url, op, args);
		return reply == null || reply.length == 0 ? null : reply[0];
	}

	/** node, hybrid and edge uids of a persistTree/updateTree reply. */
	static Map<String, List<Integer>> result(String json) {
		return gson.fromJson(json, new TypeToken<Map<String, List<Integer>>>() {}.getType());
	}

	/**
	 * Looks up the name in each table of TABLES in turn, joined through ai_unindex_node, and
	 * returns the first uid found, or null.
	 */
	static Integer uid(String name) throws Exception {
		for (String table : TABLES) {
			String uid = query("SELECT u.nid FROM ai_unindex_node u JOIN ai_subindex_node s ON s.sub_id = u.sub_node_table_index"
					+ " JOIN " + table + " t ON t.node_id = u.sub_id_in_table WHERE s.table_name = '" + table + "' AND t.name = '" + name + "'");
			if (uid != null) {
				return Integer.valueOf(uid);
			}
		}
		return null;
	}

	/**
	 * LinkedHashSet drops a uid found in more than one table.
	 */
	static Set<Integer> vertices() throws Exception {
		Set<Integer> uids = new LinkedHashSet<Integer>();
		try (IConn conn = new Conn()) {
			for (String table : TABLES) {
				try (ResultSet rs = conn.createStatement().executeQuery("SELECT u.nid FROM ai_unindex_node u JOIN ai_subindex_node s"
						+ " ON s.sub_id = u.sub_node_table_index JOIN " + table + " t ON t.node_id = u.sub_id_in_table"
						+ " WHERE s.table_name = '" + table + "' AND t.name LIKE '" + TAG + "%'")) {
					while (rs.next()) {
						uids.add(rs.getInt(1));
					}
				}
			}
		}
		return uids;
	}

	/** The edge of the aspect table from the parent to the child: "eid weight direction", null when none. */
	static String edge(String table, int parent, int child) throws Exception {
		// Tests match the tail of this string, e.g. " 1 " plus a direction code for an edge of
		// weight 1.
		return query("SELECT concat(e.eid, ' ', a.parent_weight, ' ', a.direction) FROM " + table + " a JOIN ai_unindex_edge e"
				+ " ON e.sub_id_in_table = a.id JOIN ai_subindex_aspect s ON s.sub_id = e.sub_aspect_table_index"
				+ " AND s.table_name = '" + table + "' WHERE a.parent_uid = " + parent + " AND a.child_uid = " + child);
	}

	/** The value of the query once it is the expected one, waiting at most ten seconds. */
	static String becoming(String sql, String expected) throws Exception {
		// Polls up to 100 times, 100 ms apart, and returns the last value even if it never
		// matched, so assertEquals shows what was found.
		for (int i = 0; i < 100 && !expected.equals(query(sql)); i++) {
			Thread.sleep(100);
		}
		return query(sql);
	}

	/** Waits at most ten seconds for the query to find nothing; whether it does. */
	static boolean gone(String sql) throws Exception {
		// Same polling as becoming, until the query returns null.
		for (int i = 0; i < 100 && query(sql) != null; i++) {
			Thread.sleep(100);
		}
		return query(sql) == null;
	}

	/** Waits for the background threads of TreeProcess and LearnService (dictionary links, trimming). */
	static void quiet() throws Exception {
		// Two passes in a row must find no thread running in TreeProcess's inner classes or in
		// ai.mr.mapper.sql. A busy pass joins each matching thread for up to ten seconds and
		// resets the count.
		for (int calm = 0; calm < 2;) {
			boolean busy = false;
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement e : t.getValue()) {
					if (e.getClassName().startsWith("ai.service.imp.TreeProcess$") || e.getClassName().startsWith("ai.mr.mapper.sql.")) {
						busy = true;
						t.getKey().join(10000);
						break;
					}
				}
			}
			calm = busy ? 0 : calm + 1;
			Thread.sleep(100);
		}
	}

	@AfterEach
	void remove() throws Exception {
		// Waiting first keeps background work from writing rows after they have been deleted.
		quiet();
		Set<Integer> uids = vertices();
		EdgeRepository edges = new EdgeRepository();
		// Edges of every test vertex are deleted before the vertices themselves.
		for (Integer uid : uids) {
			for (BaseEdge e : edges.edgesRelating(uid)) {
				edges.deleteEdge(e.getUid());
			}
		}
		new NodeRepository().deleteNode(uids);
		// Structure entries are found by the TAG in their sentence text.
		try (IConn conn = new Conn(); ResultSet rs = conn.createStatement().executeQuery("SELECT did FROM ai_dict_struct WHERE full_text LIKE '%" + TAG + "%'")) {
			while (rs.next()) {
				new DictRepository().deleteStructDict(rs.getInt(1));
			}
		}
		// MySQL refuses a DELETE whose subquery reads the same table, so the did list is wrapped
		// in derived table x. The user words are deleted after the index rows because this query
		// joins them.
		String dids = "SELECT u.did FROM ai_unindex_dict u JOIN ai_subindex_dict s ON s.sub_id = u.sub_dict_table_index AND s.alias = 'UserCh'"
				+ " JOIN ai_dict_userch d ON d.id = u.sub_id_in_table WHERE d.word LIKE '" + TAG + "%'";
		sql("DELETE FROM ai_zindex_dict WHERE did IN (SELECT did FROM (" + dids + ") x)",
				"DELETE FROM ai_zindex_quick WHERE did IN (SELECT did FROM (" + dids + ") x)",
				"DELETE FROM ai_unindex_dict WHERE did IN (SELECT did FROM (" + dids + ") x)",
				"DELETE FROM ai_dict_userch WHERE word LIKE '" + TAG + "%'",
				"DELETE FROM ai_unindex_hash WHERE plain_text LIKE '" + TAG + "%'");
	}

	@Test
	void persistTreeStoresNodesHybridsAndEdgesAndMeetsThemAgain() throws Exception {
		// ((A)((B)(C))) gives nodes A, B and C, hybrids BC and ABC, and four edges: root to A,
		// root to BC, BC to B and BC to C.
		Map<String, List<Integer>> r = result(call("persistTree", gson.toJson(Arrays.asList("((" + A + ")((" + B + ")(" + C + ")))"))));
		int a = uid(A), b = uid(B), c = uid(C), bc = uid(B + C), root = uid(A + B + C);
		assertEquals(Arrays.asList(a, b, c), r.get("node"));
		assertEquals(new LinkedHashSet<Integer>(Arrays.asList(bc, root)), new LinkedHashSet<Integer>(r.get("hybrid")));
		assertEquals(4, r.get("edge").size());
		// The group of a hybrid lists its two children in order.
		assertEquals(Arrays.asList(a, bc), new BitGroup().getNodesByGid(root));
		assertEquals(Arrays.asList(b, c), new BitGroup().getNodesByGid(bc));
		String toChild = " 1 " + EdgeDirection.PARENT_TO_CHILD.getCode();
		assertTrue(edge("ai_aspect_candidates", root, a).endsWith(toChild));
		assertTrue(edge("ai_aspect_candidates", bc, c).endsWith(toChild));
		// the text is linked into the user dictionary and the word index, on a thread of its own
		String did = "SELECT u.did FROM ai_unindex_dict u JOIN ai_dict_userch d ON d.id = u.sub_id_in_table"
				+ " AND u.sub_dict_table_index = 3 WHERE d.word = '" + A + B + C + "'";
		// Polled because the dictionary link is written on its own thread.
		assertEquals("1", becoming("SELECT count(*) FROM ai_zindex_dict WHERE uid = " + root + " AND did = (" + did + ")", "1"));

		// the stored tree is met again at once: nothing new, and the edges of the root gain weight
		r = result(call("persistTree", gson.toJson(Arrays.asList("((" + A + ")((" + B + ")(" + C + ")))"))));
		// Met again, the tree returns only its root hybrid, and the root's two edges each go from
		// weight 1 to 2.
		assertEquals(Arrays.asList(root), r.get("hybrid"));
		assertTrue(r.get("node").isEmpty() && r.get("edge").isEmpty());
		String weight = "SELECT a.parent_weight FROM ai_aspect_candidates a WHERE a.parent_uid = " + root + " AND a.child_uid = ";
		assertEquals("2", becoming(weight + a, "2"));
		assertEquals("2", becoming(weight + bc, "2"));
	}

	@Test
	void updateTreeGivesTheHybridNewParts() throws Exception {
		call("persistTree", gson.toJson(Arrays.asList("((" + A + ")((" + B + ")(" + C + ")))")));
		int c = uid(C), root = uid(A + B + C);
		// The key is the uid of the existing hybrid. ((AB)(C)) makes node AB new and gives the
		// root two new edges, while its name stays ABC.
		Map<String, List<Integer>> r = result(call("updateTree", gson.toJson(Map.of(Integer.toString(root), "((" + A + B + ")(" + C + "))"))));
		int ab = uid(A + B);
		assertEquals(Arrays.asList(ab), r.get("node"));
		assertEquals(Arrays.asList(root), r.get("hybrid"));
		assertEquals(2, r.get("edge").size());
		assertEquals(Arrays.asList(ab, c), new BitGroup().getNodesByGid(root));
		assertTrue(edge("ai_aspect_candidates", root, ab) != null && edge("ai_aspect_candidates", root, c) != null);
		assertEquals(A + B + C, new NodeRepository().getVertex(root).getName());
	}

	@Test
	void adjustStructuralEdgeLearnsTheEdgesAndTheStructureOfASentence() throws Exception {
		call("persistTree", gson.toJson(Arrays.asList("((" + A + ")((" + B + ")(" + C + ")))")));
		int a = uid(A), b = uid(B), c = uid(C);
		// The sentence puts 有 and 和 between the names; the structure makes a the parent of b and
		// c, written with uids.
		String text = A + "有" + B + "和" + C, struct = a + "(" + b + ")(" + c + ")";
		// The reply lists the did of each structure saved.
		List<Integer> saved = gson.fromJson(call("adjustStructuralEdge", gson.toJson(Map.of(text, struct))),
				new TypeToken<List<Integer>>() {}.getType());
		assertEquals(1, saved.size());
		int did = saved.get(0);
		// Edges learnt from a sentence are stored without direction, with weight 1.
		String undirected = " 1 " + EdgeDirection.NO_DIRECTION.getCode();
		String ab = edge("ai_aspect_candidates", a, b), ac = edge("ai_aspect_candidates", a, c);
		assertTrue(ab.endsWith(undirected) && ac.endsWith(undirected));
		String eids = ab.split(" ")[0] + "," + ac.split(" ")[0];
		// struct_encoding, edges (eids in child order) and bracket_id are checked in one
		// concatenated value.
		assertEquals(struct + "|" + eids + "|" + EncodingTreeUtil.getBracketId(EncodingTreeUtil.parseStructTree(struct)),
				query("SELECT concat(struct_encoding, '|', edges, '|', bracket_id) FROM ai_dict_struct WHERE did = " + did));
		String symbol = query("SELECT symbol FROM ai_dict_struct WHERE did = " + did);
		// The symbol puts numbered slots in place of the node names and keeps the words between
		// them.
		assertTrue(symbol.startsWith("(1)有(") && symbol.contains(")和(") && !symbol.contains(TAG), symbol);
		// The entry sits in dictionary table 7, its sub id equals its did, and its comments hold
		// the sentence.
		assertEquals("7 " + did + " " + text, query("SELECT concat(sub_dict_table_index, ' ', sub_id_in_table, ' ', comments)"
				+ " FROM ai_unindex_dict WHERE did = " + did));

		// the same sentence again: the edges gain weight and the new structure replaces the old one
		saved = gson.fromJson(call("adjustStructuralEdge", gson.toJson(Map.of(text, struct))), new TypeToken<List<Integer>>() {}.getType());
		// Saving again makes a new did and removes the old one, leaving one entry for the
		// sentence; the edge weight reaches 2.
		assertNotEquals(did, saved.get(0));
		assertNull(query("SELECT did FROM ai_unindex_dict WHERE did = " + did));
		assertEquals("1", query("SELECT count(*) FROM ai_dict_struct WHERE full_text = '" + text + "'"));
		assertTrue(edge("ai_aspect_candidates", a, b).endsWith(" 2 " + EdgeDirection.NO_DIRECTION.getCode()));
	}

	@Test
	void trimTreeDeletesWhatOnlyTheOtherEncodingsMade() throws Exception {
		// the wrong reading (圣地古)(塔) and the hybrid 古塔 of the right one
		call("persistTree", gson.toJson(Arrays.asList("(((" + A + ")(" + B + "))(" + C + "))", "((" + B + ")(" + C + "))")));
		// Both readings exist: AB is a hybrid of the wrong one, and BC comes from the second
		// encoding.
		int a = uid(A), c = uid(C), ab = uid(A + B), bc = uid(B + C), root = uid(A + B + C);
		assertTrue(edge("ai_aspect_candidates", root, c) != null && edge("ai_aspect_candidates", ab, a) != null);
		// The background work of persistTree must finish before trimming, or it could recreate
		// what trimTree removes.
		quiet();

		// Keyed by the right encoding, valued with the wrong ones; "1" is the reply on success.
		assertEquals("1", call("trimTree", gson.toJson(Map.of("((" + A + ")((" + B + ")(" + C + ")))",
				Arrays.asList("(((" + A + ")(" + B + "))(" + C + "))")))));
		// AB is made only by the wrong reading, so it is deleted, while BC's edges and nodes A and
		// ABC stay.
		assertTrue(gone("SELECT nid FROM ai_unindex_node WHERE nid = " + ab));
		quiet();
		assertNull(edge("ai_aspect_candidates", ab, a));
		assertNull(edge("ai_aspect_candidates", root, ab));
		assertNull(edge("ai_aspect_candidates", root, c));
		assertTrue(edge("ai_aspect_candidates", bc, c) != null);
		assertTrue(uid(A) != null && uid(A + B + C) != null);
	}

	@Test
	void candidatesAreReadAndMigrated() throws Exception {
		Map<String, List<Integer>> r = result(call("persistTree", gson.toJson(Arrays.asList("((" + B + ")(" + C + "))"))));
		// The edge id is the first field of the edge string.
		int b = uid(B), bc = uid(B + C), e = Integer.parseInt(edge("ai_aspect_candidates", bc, b).split(" ")[0]);
		assertEquals(gson.toJson(Arrays.asList("relation", "relatives")), call("getEssentialAspects"));

		// Node and hybrid lists each hold one uid of the other kind; the reads below show those
		// are left out.
		Map<String, Object> ids = new HashMap<String, Object>();
		ids.put("node", Arrays.asList(b, bc));
		ids.put("hybrid", Arrays.asList(bc, b));
		ids.put("edge", Arrays.asList(e));
		Map<String, Map<Integer, String>> read = gson.fromJson(call("getCandidates", gson.toJson(ids)),
				new TypeToken<Map<String, Map<Integer, String>>>() {}.getType());
		assertEquals(Map.of(b, B), read.get("node"));
		assertEquals(Map.of(bc, B + C), read.get("hybrid"));
		// An edge reads as parent name, direction name and child name.
		assertEquals(Map.of(e, B + C + " " + EdgeDirection.PARENT_TO_CHILD + " " + B), read.get("edge"));
		assertTrue(r.get("edge").contains(e));

		// Each kind is moved to its own target: node to thyroid, hybrid to relation, edge to
		// thyroid_relation, three in all.
		Map<String, Object> migration = new HashMap<String, Object>();
		migration.put("node", Map.of(Integer.toString(b), "thyroid"));
		migration.put("hybrid", Map.of(Integer.toString(bc), "relation"));
		migration.put("edge", Map.of(Integer.toString(e), "thyroid_relation"));
		assertEquals(Map.of("status", "success", "migrated", "3"), gson.fromJson(call("migrateCandidates", gson.toJson(migration)),
				new TypeToken<Map<String, String>>() {}.getType()));
		assertEquals("ai_node_thyroid", query("SELECT s.table_name FROM ai_unindex_node u JOIN ai_subindex_node s"
				+ " ON s.sub_id = u.sub_node_table_index WHERE u.nid = " + b));
		assertEquals("ai_node_relation", query("SELECT s.table_name FROM ai_unindex_node u JOIN ai_subindex_node s"
				+ " ON s.sub_id = u.sub_node_table_index WHERE u.nid = " + bc));
		// The edge keeps its eid in the new aspect table, and its candidate row is gone.
		assertTrue(edge("ai_aspect_thyroid_relation", bc, b).startsWith(e + " "));
		assertNull(edge("ai_aspect_candidates", bc, b));
		BaseVertex moved = new NodeRepository().getVertex(b);
		assertEquals(B, moved.getName());
	}

	@Test
	void badInputGetsTheServiceOwnReplies() throws Exception {
		// A key that is not a uid fails the whole migration, and the message names the key.
		Map<String, String> failed = gson.fromJson(call("migrateCandidates", "{\"node\":{\"x" + TAG + "\":\"thyroid\"}}"),
				new TypeToken<Map<String, String>>() {}.getType());
		assertEquals("failed", failed.get("status"));
		assertTrue(failed.get("msg").contains("x" + TAG));
		// encodings that cannot be read are left out
		Map<String, List<Integer>> none = Map.of("node", List.of(), "hybrid", List.of(), "edge", List.of());
		// One encoding has unbalanced brackets and the other a bare name beside a bracket, so
		// nothing is made.
		assertEquals(none, result(call("persistTree", gson.toJson(Arrays.asList("((" + A + ")", "(" + A + "(" + B + "))")))));
		// The key "x" is not a uid.
		assertEquals(none, result(call("updateTree", gson.toJson(Map.of("x", "((" + A + ")(" + B + "))")))));
		// "1(2" cannot be parsed as a structure, so nothing is saved.
		assertEquals("[]", call("adjustStructuralEdge", gson.toJson(Map.of(A, "1(2"))));
		assertFalse(vertices().iterator().hasNext());
		// KnowledgeService is not published: the background adjustment ends on its failed call
		call("incrementPooledHybridEdges", "[1]");
		// Waits for the background adjustment to end so remove runs after it.
		quiet();
	}
}
