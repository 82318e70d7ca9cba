/*
 * Runs the graph migration jobs against a live database: each test adds the tables, aspects, words
 * and ld_* or relation rows it needs, calls the job, checks node tables, ai_unindex_node,
 * ai_bitmap_group and aspect tables, and undoes its changes in finally. register and
 * registerAspect report whether they created something, so a test drops only what it added. sub,
 * subOf, uid, attribute, edge and ints read state back through SQL or BaseNode. Names carry TAG so
 * cleanup can find them with LIKE, and gid() picks group ids from a high range.
 */
package ai.client.migrate;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.aspect.BaseAspect;
import ai.client.AiServiceInfo;
import ai.client.migrate.abbr.DatabaseHelper;
import ai.client.migrate.abbr.NullAbbreviator;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.DictRepository;
import ai.dao.store.EdgeRepository;
import ai.edge.BaseEdge;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.service.Services;
import ai.service.UniService;
import ai.utils.Pair;
import ai.vertex.hybrid.BaseHybrid;
import ai.vertex.node.BaseNode;
import ai.vertex.node.NodeData;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The graph migrations, run as AiClient runs them (or, for ErrorMigration and ProductMigration, by
 * their mains against a published UniService), on data each test adds and removes. Node tables and
 * aspects the migrations need are registered by the test when missing and dropped afterwards.
 */
class MigrationTest {

	/**
	 * Keeps at most nine digits of nanoTime, e.g. 1234567891234 % 1000000000 = 567891234, so table
	 * names such as ai_node_ + TAG + h stay short.
	 */
	static final String TAG = "m" + (System.nanoTime() % 1000000000L);
	static final UniService uni = new UniService();
	/**
	 * Words the wildcard migration is expected to create as wildcard nodes; the test records those
	 * missing beforehand so only those are deleted.
	 */
	static final String[] PRONOUNS = { "这些", "那些", "这里", "那里", "它们" };

	/** The node tables of the error knowledge base: alias -> type and attribute columns. */
	static final Map<String, String[]> ERROR_TABLES = new LinkedHashMap<>();
	/**
	 * Aspects the error migrations write to; the fullErrorID_ ones are summed from the hybrid, and
	 * the product_ ones are treated apart in the error test.
	 */
	static final String[] ERROR_ASPECTS = { "component_errNumber", "fullErrorID_cause", "fullErrorID_symptom",
			"fullErrorID_solution", "fullErrorID_reference", "fullErrorID_severity", "fullErrorID_level",
			"fullErrorID_impact", "fullErrorID_suppliment", "fullErrorID_action", "fullErrorID_event",
			"fullErrorID_sqlCode", "fullErrorID_sqlStat", "fullErrorID_source", "fullErrorID_errorDesc",
			"fullErrorID_errorMessage", "fullErrorID_version", "component_source", "cause_symptom", "symptom_solution",
			"symptom_action", "symptom_sqlCode", "product_component", "product_company", "product_version" };

	static {
		// The first element is the registration type, node or hybrid; the rest become TEXT columns
		// of ai_node_ + alias.
		ERROR_TABLES.put("product", new String[] { "node", "product_details", "abbreviation", "founding_date" });
		ERROR_TABLES.put("component", new String[] { "node", "component_details" });
		ERROR_TABLES.put("errorNumber", new String[] { "node", "errorNumber" });
		ERROR_TABLES.put("cause", new String[] { "node", "cause_details" });
		ERROR_TABLES.put("atomicSymptom", new String[] { "node", "symptom_details" });
		ERROR_TABLES.put("atomicSolution", new String[] { "node", "solution_details" });
		ERROR_TABLES.put("reference", new String[] { "node", "reference_info" });
		ERROR_TABLES.put("severity", new String[] { "node", "severity_level" });
		ERROR_TABLES.put("level", new String[] { "node", "level_info" });
		ERROR_TABLES.put("impact", new String[] { "node", "impact_details" });
		ERROR_TABLES.put("suppliment", new String[] { "node", "suppliment_details" });
		ERROR_TABLES.put("event", new String[] { "node", "event_id" });
		ERROR_TABLES.put("sqlCode", new String[] { "node", "sqlCode" });
		ERROR_TABLES.put("sqlStat", new String[] { "node", "sqlStat" });
		ERROR_TABLES.put("source", new String[] { "node", "source_details" });
		ERROR_TABLES.put("errorDesc", new String[] { "node", "desc_details" });
		ERROR_TABLES.put("errorMessage", new String[] { "node", "full_message" });
		ERROR_TABLES.put("seperator", new String[] { "node", "seperator" });
		ERROR_TABLES.put("version", new String[] { "node", "version_info" });
		ERROR_TABLES.put("fullErrorID", new String[] { "hybrid", "aid", "keyword_group_id" });
		ERROR_TABLES.put("company", new String[] { "node", "abbreviation", "founding_date" });
	}

	/**
	 * Whether tables() created ai_bitmap_relation, so dropTables() drops it only then.
	 */
	static boolean relationTable;

	@BeforeAll
	static void tables() throws Exception {
		// A null result is taken as no such table; CREATE IF NOT EXISTS leaves an existing table
		// as it is.
		relationTable = null == query("SHOW TABLES LIKE 'ai_bitmap_relation'");
		sql("CREATE TABLE IF NOT EXISTS ai_bitmap_relation (gid INT NOT NULL, wset INT NOT NULL DEFAULT 0, kid INT NOT NULL,"
				+ " wildcard TINYINT NOT NULL DEFAULT 0, PRIMARY KEY (gid, wset, kid), KEY (kid))");
	}

	@AfterAll
	static void dropTables() throws Exception {
		if (relationTable) {
			sql("DROP TABLE ai_bitmap_relation");
		}
	}

	// ------------------------------------------------------------------------------------------ helpers

	/** Registers the node table unless the alias is taken; whether it did. */
	static boolean register(String alias, String table, String type, String... columns) throws Exception {
		// A registered alias is left untouched and reported with false, so the caller does not
		// drop it.
		if (null != sub(alias)) {
			return false;
		}
		// Each table gets node_id, name and desc plus one TEXT column per extra name; the
		// registration uses class BaseNode and attr_gid 0.
		StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
				+ " (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT");
		for (String column : columns) {
			ddl.append(", `").append(column).append("` TEXT");
		}
		sql(ddl.append(")").toString(), "INSERT INTO ai_subindex_node (alias, table_name, class_name, attr_gid, type) VALUES ('"
				+ alias + "', '" + table + "', 'ai.vertex.node.BaseNode', 0, '" + type + "')");
		return true;
	}

	/** Drops the node table of the alias, its registration and the uids of its rows. */
	static void unregister(String alias) throws Exception {
		String table = query("SELECT table_name FROM ai_subindex_node WHERE alias = '" + alias + "'");
		// sub(alias) is evaluated while the arguments are built, before any statement runs, so the
		// uid rows can still be found by sub id; the registration and then the table go after
		// them.
		sql("DELETE FROM ai_unindex_node WHERE sub_node_table_index = " + sub(alias),
				"DELETE FROM ai_subindex_node WHERE alias = '" + alias + "'", "DROP TABLE IF EXISTS " + table);
	}

	/** Registers the aspect (as UniService.addAspect) unless it is; whether it did. */
	static boolean registerAspect(String alias) throws Exception {
		// Mirrors register: an existing aspect is left and reported with false.
		if (null != query("SELECT sub_id FROM ai_subindex_aspect WHERE alias = '" + alias + "'")) {
			return false;
		}
		assertTrue(Integer.parseInt(uni.addAspect(alias, "", "ai.aspect.BaseAspect", "0")) > 0);
		return true;
	}

	static void unregisterAspect(String alias) throws Exception {
		String table = query("SELECT table_name FROM ai_subindex_aspect WHERE alias = '" + alias + "'");
		// Edge uids are deleted through a subquery on the aspect's sub_id, which must run before
		// the registration row it reads is removed.
		sql("DELETE FROM ai_unindex_edge WHERE sub_aspect_table_index = (SELECT sub_id FROM ai_subindex_aspect WHERE alias = '"
				+ alias + "')", "DELETE FROM ai_subindex_aspect WHERE alias = '" + alias + "'", "DROP TABLE IF EXISTS " + table);
	}

	static String sub(String alias) throws Exception {
		return query("SELECT sub_id FROM ai_subindex_node WHERE alias = '" + alias + "'");
	}

	static String subOf(int uid) throws Exception {
		// Sub id of the table holding the uid's row; compared with sub(alias) to see that a node
		// moved.
		return query("SELECT sub_node_table_index FROM ai_unindex_node WHERE nid = " + uid);
	}

	static int uid(String dataset, String name) throws Exception {
		NodeData data = BaseNode.getNodeByName(dataset, name);
		// -1 when the dataset has no node of that name; delete() filters it out.
		return null == data ? -1 : Integer.parseInt(data.get("UID").toString());
	}

	static String attribute(int uid, String name) throws Exception {
		return (String) BaseNode.getNode(uid).get(name);
	}

	static List<Integer> ints(String sql) throws Exception {
		List<Integer> result = new ArrayList<>();
		// First column of every row as an int, in the order the query returns them.
		try (IConn conn = new Conn(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				result.add(rs.getInt(1));
			}
		}
		return result;
	}

	static int node(String dataset, String name, String desc) throws Exception {
		NodeData data = new NodeData();
		data.setName(name);
		data.setDesc(desc);
		int uid = BaseNode.addNode(dataset, data);
		assertTrue(uid > 0);
		return uid;
	}

	/** Whether the aspect has an edge from parent to child. */
	static boolean edge(String aspect, int parent, int child) throws Exception {
		String table = query("SELECT table_name FROM ai_subindex_aspect WHERE alias = '" + aspect + "'");
		// Looks up the aspect's table and counts edges parent->child; any count other than "0" is
		// true.
		return !"0".equals(query("SELECT count(*) FROM " + table + " WHERE parent_uid = " + parent + " AND child_uid = " + child));
	}

	/** The did of the word put into the dictionary, its ai_unindex_dict comments set to the word. */
	static int word(String dict, String word) throws Exception {
		int did = new DictRepository().dict(dict).putWord(word);
		assertTrue(did > 0);
		// Setting comments to the word gives the migrations a text for the did without running the
		// comment job.
		sql("UPDATE ai_unindex_dict SET comments = '" + word + "' WHERE did = " + did);
		return did;
	}

	static void dropWords(String table, int subId) throws Exception {
		// subId must be the sub_dict_table_index of the table; the tests pass 1 with
		// ai_dict_segmentch and 3 with ai_dict_userch.
		sql("DELETE FROM ai_unindex_dict WHERE sub_dict_table_index = " + subId + " AND sub_id_in_table IN (SELECT id FROM "
				+ table + " WHERE word LIKE '" + TAG + "%')", "DELETE FROM " + table + " WHERE word LIKE '" + TAG + "%'");
	}

	static void delete(List<Integer> uids) throws Exception {
		// Non-positive uids, such as -1 from uid(), are removed from the caller's own list; an
		// empty list makes no call.
		uids.removeIf(u -> u <= 0);
		if (!uids.isEmpty()) {
			assertEquals("3", uni.deleteVertices(new ArrayList<>(uids)));
			// The list text [1, 2] becomes (1, 2) for the IN clause.
			String in = uids.toString().replace('[', '(').replace(']', ')');
			sql("DELETE FROM ai_unindex_hash WHERE uid IN " + in);
		}
	}

	static int gid() {
		// A random id from 900000000 to 989999999; tests insert relation rows under it and delete
		// them by it afterwards.
		return 900000000 + ThreadLocalRandom.current().nextInt(90000000);
	}

	// ------------------------------------------------------------------------------------------- tests

	/**
	 * migrate relation: the keywords of a relation become "relatives" nodes tagged with its id (a
	 * node found by plain text is moved there, a hybrid to "relation"), then one "relation" hybrid
	 * holds them all.
	 */
	@Test
	void relationKeywordsBecomeNodesAndOneHybrid() throws Exception {
		// The flags say whether relatives and relation were registered here, so only those are
		// unregistered; the hybrid table TAG h is unregistered regardless.
		boolean relatives = register("relatives", "ai_node_relatives", "node", "relation_id");
		boolean relation = register("relation", "ai_node_relation", "hybrid", "relation_id", "gid", "comments");
		register(TAG + "h", "ai_node_" + TAG + "h", "hybrid");
		int g = gid();
		List<Integer> uids = new ArrayList<>();
		try {
			String w1 = TAG + "甲", w2 = TAG + "乙", w3 = TAG + "丙";
			// The first word names an existing thyroid node, the third names a hybrid, and the
			// second names nothing, so the migration must create a relatives node for it.
			int d1 = word("SegmentCh", w1), d2 = word("SegmentCh", w2), d3 = word("SegmentCh", w3);
			int a = node("thyroid", w1, "dA");
			NodeData hybrid = new NodeData();
			hybrid.setName(w3);
			hybrid.setDesc("dH");
			int h = BaseHybrid.defineHybrid(TAG + "h", hybrid, List.of(a));
			uids.addAll(List.of(a, h));
			// The relation's keyword group is g; ai_bitmap_relation lists the first two dids under
			// word set 1 and the third under set 2.
			sql("INSERT INTO ai_meta_relation (name, rel_keyword_group) VALUES ('" + TAG + "rel', " + g + ")",
					"INSERT INTO ai_bitmap_relation (gid, wset, kid) VALUES (" + g + ", 1, " + d1 + "), (" + g + ", 1, " + d2
							+ "), (" + g + ", 2, " + d3 + ")");
			String rid = query("SELECT id FROM ai_meta_relation WHERE name = '" + TAG + "rel'");

			MigrateRelation.main(new String[] { "migrate", "relation" });

			// a moved from thyroid to relatives under the same uid, keeping its desc and gaining
			// the relation id.
			assertEquals(sub("relatives"), subOf(a));
			assertEquals(rid, attribute(a, "relation_id"));
			assertEquals("dA", attribute(a, "desc"));
			int b = uid("relatives", w2);
			uids.add(b);
			assertTrue(b > 0);
			assertEquals(rid, attribute(b, "relation_id"));
			// The hybrid moved to relation, and its gid attribute is its own uid.
			assertEquals(sub("relation"), subOf(h));
			assertEquals(rid, attribute(h, "relation_id"));
			assertEquals(Integer.toString(h), attribute(h, "gid"));
			// The composite node is named after the relation and its group holds a, b and h.
			int composite = uid("relation", TAG + "rel");
			uids.add(composite);
			assertTrue(composite > 0);
			assertEquals(TAG + "rel", attribute(composite, "comments"));
			assertEquals(rid, attribute(composite, "relation_id"));
			assertEquals(new HashSet<>(List.of(a, b, h)), new HashSet<>(ints("SELECT uid FROM ai_bitmap_group WHERE gid = " + composite)));
			// Its desc gathers member text: a's desc dA and b's name.
			assertTrue(attribute(composite, "desc").contains("dA") && attribute(composite, "desc").contains(w2));
		} finally {
			// Vertices go first, then relation rows and words, and last the registrations.
			delete(uids);
			sql("DELETE FROM ai_bitmap_relation WHERE gid = " + g, "DELETE FROM ai_meta_relation WHERE name = '" + TAG + "rel'");
			dropWords("ai_dict_segmentch", 1);
			unregister(TAG + "h");
			if (relatives) unregister("relatives");
			if (relation) unregister("relation");
		}
	}

	/**
	 * migrate bitmap: a hybrid whose group holds edges gets the ends of those edges as its group.
	 * The migration rebuilds the whole ai_bitmap_group; the other groups are put back afterwards.
	 */
	@Test
	void bitmapGroupsOfEdgesBecomeGroupsOfTheirEnds() throws Exception {
		register(TAG + "g", "ai_node_" + TAG + "g", "hybrid");
		List<Integer> uids = new ArrayList<>();
		// ai_bitmap_group is rebuilt whole by the migration, so every row outside h's group is
		// saved here and put back in finally.
		List<int[]> others = new ArrayList<>();
		try {
			int a = node("thyroid", TAG + "子", "a"), b = node("thyroid", TAG + "丑", "b"), c = node("malady", TAG + "寅", "c");
			uids.addAll(List.of(a, b, c));
			int e1 = BaseEdge.addEdge("thyroid_relation", new EdgeData(0, a, b, EdgeDirection.PARENT_TO_CHILD));
			int e2 = BaseEdge.addEdge("thyroid_relation", new EdgeData(0, b, c, EdgeDirection.PARENT_TO_CHILD));
			NodeData data = new NodeData();
			data.setName(TAG + "群");
			int h = BaseHybrid.defineHybrid(TAG + "g", data, List.of(e1, e2));
			uids.add(0, h);
			// The snapshot is taken after h is defined and leaves out h's rows, which the
			// migration is expected to replace.
			try (IConn conn = new Conn();
					ResultSet rs = conn.createStatement().executeQuery("SELECT gid, seq, uid FROM ai_bitmap_group WHERE gid <> " + h)) {
				while (rs.next()) {
					others.add(new int[] { rs.getInt(1), rs.getInt(2), rs.getInt(3) });
				}
			}

			MigrateBitmapGroup.main(new String[] { "migrate", "bitmap" });

			// Edges a->b and b->c give the ends a, b, b, c; the group must hold a, b and c once
			// each, ordered by uid.
			assertEquals(List.of(a, b, c), ints("SELECT uid FROM ai_bitmap_group WHERE gid = " + h + " ORDER BY uid"));
		} finally {
			try (IConn conn = new Conn()) {
				// With autocommit off the deletes and the batch insert take effect together at
				// commit.
				conn.setAutoCommit(false);
				Set<Integer> gids = new HashSet<>();
				for (int[] row : others) {
					// gids ensures each saved group is deleted once before its rows are
					// reinserted.
					if (gids.add(row[0])) {
						conn.executeUpdate("DELETE FROM ai_bitmap_group WHERE gid = " + row[0]);
					}
				}
				try (PreparedStatement ps = conn.prepareStatement("INSERT INTO ai_bitmap_group (gid, seq, uid) VALUES (?, ?, ?)")) {
					for (int[] row : others) {
						ps.setInt(1, row[0]);
						ps.setInt(2, row[1]);
						ps.setInt(3, row[2]);
						ps.addBatch();
					}
					ps.executeBatch();
				}
				conn.commit();
			}
			delete(uids);
			unregister(TAG + "g");
		}
	}

	/**
	 * migrate wildcard: the pronouns and the dictionary words flagged wildcard become wildcard nodes;
	 * a word that names a node already gets a row in ai_node_wildcards, and its uid points there.
	 */
	@Test
	void wildcardWordsBecomeWildcardNodes() throws Exception {
		boolean wildcard = register("wildcard", "ai_node_wildcards", "node", "sid");
		List<String> added = new ArrayList<>();
		// Only pronouns absent before the run are recorded for removal.
		for (String pronoun : PRONOUNS) {
			if (null == query("SELECT node_id FROM ai_node_wildcards WHERE name = '" + pronoun + "'")) {
				added.add(pronoun);
			}
		}
		int g = gid();
		List<Integer> uids = new ArrayList<>();
		String oldRow = null;
		try {
			String wx = TAG + "某", wy = TAG + "另";
			added.addAll(List.of(wx, wy));
			int x = node("thyroid", wx, "x");
			uids.add(x);
			// x's row id in ai_node_thyroid; once x moves to wildcard this row is deleted in
			// finally.
			oldRow = query("SELECT sub_id_in_table FROM ai_unindex_node WHERE nid = " + x);
			int dx = word("UserCh", wx), dy = word("UserCh", wy);
			// Both words are flagged wildcard, under word sets 7 and 8, which must become the sid
			// of their wildcard nodes.
			sql("INSERT INTO ai_bitmap_relation (gid, wset, kid, wildcard) VALUES (" + g + ", 7, " + dx + ", 1), (" + g + ", 8, " + dy + ", 1)");

			MigrateWildcard.main(new String[] { "migrate", "wildcard" });

			// x keeps its uid but now lives in the wildcard table; y, whose word named no node,
			// must be a new wildcard node.
			assertEquals(sub("wildcard"), subOf(x));
			assertEquals(wx, attribute(x, "name"));
			assertEquals("7", attribute(x, "sid"));
			int y = uid("wildcard", wy);
			uids.add(y);
			assertTrue(y > 0);
			assertEquals("8", attribute(y, "sid"));
			for (String pronoun : PRONOUNS) {
				assertNotNull(query("SELECT node_id FROM ai_node_wildcards WHERE name = '" + pronoun + "'"));
			}
		} finally {
			// Quotes every recorded name for SQL, e.g. ('a', 'b').
			String in = "('" + String.join("', '", added) + "')";
			if (null != sub("wildcard")) {
				// Collects uids of every wildcard row with a recorded name, including pronouns the
				// migration created, and deduplicates them with x and y before deleting.
				uids.addAll(ints("SELECT u.nid FROM ai_node_wildcards t JOIN ai_unindex_node u ON u.sub_node_table_index = "
						+ sub("wildcard") + " AND u.sub_id_in_table = t.node_id WHERE t.name IN " + in));
				delete(new ArrayList<>(new HashSet<>(uids)));
				sql("DELETE FROM ai_node_wildcards WHERE name IN " + in);
			}
			if (null != oldRow) {
				sql("DELETE FROM ai_node_thyroid WHERE node_id = " + oldRow);
			}
			sql("DELETE FROM ai_bitmap_relation WHERE gid = " + g);
			dropWords("ai_dict_userch", 3);
			if (wildcard) unregister("wildcard");
		}
	}

	/** migrate subindex src target ids: the rows move to the other table and keep their uids. */
	@Test
	void subindexMovesRowsKeepingTheirUids() throws Exception {
		register(TAG + "s", "ai_node_" + TAG + "s", "node", "comments");
		register(TAG + "t", "ai_node_" + TAG + "t", "node", "comments");
		List<Integer> uids = new ArrayList<>();
		try {
			NodeData data = new NodeData();
			data.setName(TAG + "一");
			data.set("comments", "c1");
			int n1 = BaseNode.addNode(TAG + "s", data);
			int n2 = node(TAG + "s", TAG + "二", "d2");
			int n3 = node(TAG + "s", TAG + "三", "d3");
			uids.addAll(List.of(n1, n2, n3));
			// Row ids of n1 and n2 in the source table, comma-joined; n3 is left out and must stay
			// where it is.
			String ids = query("SELECT sub_id_in_table FROM ai_unindex_node WHERE nid = " + n1) + ","
					+ query("SELECT sub_id_in_table FROM ai_unindex_node WHERE nid = " + n2);
			// Arguments as AiClient takes them: the two job words, source sub id, target sub id
			// and the id list.
			String[] args = { "migrate", "subindex", sub(TAG + "s"), sub(TAG + "t"), ids };

			ai.client.AiClient.main(args);

			// n1 and n2 are found in the target under their old uids with attributes kept; n3
			// stays and the source has one row left.
			assertEquals(n1, uid(TAG + "t", TAG + "一"));
			assertEquals("c1", attribute(n1, "comments"));
			assertEquals(n2, uid(TAG + "t", TAG + "二"));
			assertEquals("d2", attribute(n2, "desc"));
			assertEquals(sub(TAG + "s"), subOf(n3));
			assertEquals("1", query("SELECT count(*) FROM ai_node_" + TAG + "s"));
		} finally {
			delete(uids);
			unregister(TAG + "s");
			unregister(TAG + "t");
		}
	}

	/**
	 * ErrorMigration bitId then ProductMigration: the ld_* rows of an error become nodes of the
	 * error knowledge base, a fullErrorID hybrid and the edges between them, then the company is
	 * linked to its product, the product to its version and components.
	 */
	@Test
	void errorAndProductMigrationsFillTheErrorKnowledgeBase() throws Exception {
		// ErrorMigration and ProductMigration work against a published UniService, so one is
		// published first.
		AiServiceInfo.WSUniUrl = Services.publish(new UniService());
		List<String> tables = new ArrayList<>();
		List<String> aspects = new ArrayList<>();
		for (Map.Entry<String, String[]> t : ERROR_TABLES.entrySet()) {
			// Each error table missing in the database is registered and recorded, so only those
			// are dropped in finally.
			if (register(t.getKey(), "ai_node_" + t.getKey(), t.getValue()[0], Arrays.copyOfRange(t.getValue(), 1, t.getValue().length))) {
				tables.add(t.getKey());
			}
		}
		for (String aspect : ERROR_ASPECTS) {
			// product_ aspects are skipped here and handled in the two blocks below.
			if (!aspect.startsWith("product_") && registerAspect(aspect)) {
				aspects.add(aspect);
			}
		}
		// product_company and product_version are not registered here, only recorded for
		// unregistering when missing beforehand.
		for (String aspect : new String[] { "product_company", "product_version" }) {
			if (null == query("SELECT sub_id FROM ai_subindex_aspect WHERE alias = '" + aspect + "'")) {
				aspects.add(aspect);
			}
		}
		if (null == query("SELECT sub_id FROM ai_subindex_aspect WHERE alias = 'product_component'")) {
			registerAspect("product_component");
			aspects.add("product_component");
		}
		// Whether the files edges and Failed_Edges exist beforehand; only those absent now are
		// deleted at the end.
		boolean edges = new File("edges").exists(), failed = new File("Failed_Edges").exists();
		// Random ids for the error bitmap, product, component and a second bitmap.
		int bit = gid(), prod = gid(), compo = gid(), bit2 = gid();
		String other = TAG + "x";
		String details = null;
		try {
			// Builds a chain of ld_ rows: company, product linked to it, component linked to the
			// product, error bitmap linked to the product, and one details row of bit with every
			// field marked by TAG.
			sql("INSERT INTO ld_company (compa_name, compa_describe, letter_name, compa_found) VALUES ('" + TAG + "Co', 'company "
					+ TAG + "', 'CO', '1999')");
			String company = query("SELECT compa_id FROM ld_company WHERE compa_name = '" + TAG + "Co'");
			sql("INSERT INTO ld_product (prod_id, prod_name, prod_des, letter_name, prod_found, prod_version, compa_id) VALUES ("
					+ prod + ", '" + TAG + "Prod', 'product " + TAG + "', 'PR', '2001', 'v1" + TAG + "', " + company + ")",
					"INSERT INTO ld_prod_component (compo_id, compo_name, compo_desc, prod_id) VALUES (" + compo + ", '" + TAG
							+ "Comp', 'component " + TAG + "', " + prod + ")",
					"INSERT INTO ld_error_bitmap (id, prod_id) VALUES (" + bit + ", " + prod + ")",
					"INSERT INTO ld_error_details (bit_id, error_number, error_compoid, error_seperator, title, cause, symptoms,"
							+ " solution, seealso, severity, level, impact, remark, eventid, sqlCode, sqlStat, source, description,"
							+ " versions) VALUES (" + bit + ", '" + TAG + "E1', " + compo + ", '~" + TAG + "', '" + TAG + " title', '"
							+ TAG + " cause', '" + TAG + " symptom', '" + TAG + " solution', '" + TAG + " see', '" + TAG + "high', '"
							+ TAG + "L', '" + TAG + " impact', '" + TAG + " remark', '" + TAG + "ev', '" + TAG + "sc', '" + TAG
							+ "ss', '" + TAG + " source', '" + TAG + " description', 'v2" + TAG + "')");
			details = query("SELECT details_id FROM ld_error_details WHERE bit_id = " + bit);
			// A details row under bit2, which ErrorMigration is not given, checks that only the
			// requested bit id is migrated.
			sql("INSERT INTO ld_error_details (bit_id, cause, symptoms, solution, seealso, severity, note) VALUES (" + bit2
					+ ", '" + other + "', '" + other + "', '" + other + "', '" + other + "', '" + other + "', '" + other + "')");

			ErrorMigration.main(new String[] { Integer.toString(bit) });

			// a row of another bit id is left alone
			for (String alias : List.of("cause", "atomicSymptom", "atomicSolution", "reference", "severity", "suppliment")) {
				assertEquals("0", query("SELECT count(*) FROM ai_node_" + alias + " WHERE name LIKE '" + other + "%'"), alias);
			}

			int product = uid("product", TAG + "Prod");
			int component = uid("component", TAG + "Comp");
			int number = uid("errorNumber", TAG + "E1");
			// Detail nodes are named by their text plus _ and the details_id, e.g. TAG cause_42
			// for details_id 42.
			int cause = uid("cause", TAG + " cause_" + details);
			int symptom = uid("atomicSymptom", TAG + " symptom_" + details);
			int solution = uid("atomicSolution", TAG + " solution_" + details);
			int sqlCode = uid("sqlCode", TAG + "sc_" + details);
			int source = uid("source", TAG + " source_" + details);
			int version = uid("version", "v2" + TAG);
			// Component name, the separator ~TAG and the error number joined, giving
			// TAGComp~TAGTAGE1.
			String fullId = TAG + "Comp~" + TAG + TAG + "E1";
			int full = uid("fullErrorID", fullId);
			for (int u : List.of(product, component, number, cause, symptom, solution, sqlCode, source, version, full)) {
				assertTrue(u > 0);
			}
			assertEquals("PR", attribute(product, "abbreviation"));
			assertEquals(TAG + " cause", attribute(cause, "cause_details"));
			assertEquals(TAG + " title", attribute(cause, "desc"));
			// The hybrid's aid attribute holds the uid of the separator node.
			assertEquals(Integer.toString(uid("seperator", "~" + TAG)), attribute(full, "aid"));
			assertTrue(edge("component_errNumber", component, number));
			// The hybrid's group holds exactly one edge, component->errorNumber.
			List<Integer> members = ints("SELECT uid FROM ai_bitmap_group WHERE gid = " + full);
			assertEquals(1, members.size());
			BaseAspect member = new EdgeRepository().findEdgeByEid(members.get(0));
			assertEquals(List.of(component, number), List.of(member.getParentUid(), member.getChildUid()));
			assertTrue(edge("fullErrorID_cause", full, cause));
			assertTrue(edge("fullErrorID_symptom", full, symptom));
			assertTrue(edge("fullErrorID_version", full, version));
			// Sums edges from the hybrid over the 16 fullErrorID_ aspects; 15 are expected.
			int fromFull = 0;
			for (String aspect : ERROR_ASPECTS) {
				if (aspect.startsWith("fullErrorID_")) {
					String table = query("SELECT table_name FROM ai_subindex_aspect WHERE alias = '" + aspect + "'");
					fromFull += Integer.parseInt(query("SELECT count(*) FROM " + table + " WHERE parent_uid = " + full));
				}
			}
			assertEquals(15, fromFull);
			assertTrue(edge("component_source", component, source));
			assertTrue(edge("cause_symptom", cause, symptom));
			assertTrue(edge("symptom_solution", symptom, solution));
			assertTrue(edge("symptom_sqlCode", symptom, sqlCode));
			assertTrue(edge("product_component", product, component));

			// Takes no arguments; it adds the company node and links the product to its company,
			// its prod_version v1TAG and its component.
			ProductMigration.main(new String[0]);

			int company2 = uid("company", TAG + "Co");
			assertTrue(company2 > 0);
			assertEquals("1999", attribute(company2, "founding_date"));
			assertTrue(edge("product_company", product, company2));
			assertTrue(edge("product_version", product, uid("version", "v1" + TAG)));
			assertTrue(edge("product_component", product, component));
		} finally {
			// Finds every node whose name contains TAG in any error table still registered and
			// deletes them, then the ld_ rows, then only the tables and aspects this test
			// registered.
			List<Integer> uids = new ArrayList<>();
			for (String alias : ERROR_TABLES.keySet()) {
				if (null != sub(alias)) {
					uids.addAll(ints("SELECT u.nid FROM ai_node_" + alias + " t JOIN ai_unindex_node u ON u.sub_node_table_index = "
							+ sub(alias) + " AND u.sub_id_in_table = t.node_id WHERE t.name LIKE '%" + TAG + "%'"));
				}
			}
			delete(uids);
			sql("DELETE FROM ld_error_details WHERE bit_id IN (" + bit + ", " + bit2 + ")", "DELETE FROM ld_error_bitmap WHERE id = " + bit,
					"DELETE FROM ld_prod_component WHERE compo_id = " + compo, "DELETE FROM ld_product WHERE prod_id = " + prod,
					"DELETE FROM ld_company WHERE compa_name = '" + TAG + "Co'");
			for (String alias : tables) {
				unregister(alias);
			}
			for (String aspect : aspects) {
				unregisterAspect(aspect);
			}
			// Only files absent before the run are removed.
			if (!edges) new File("edges").delete();
			if (!failed) new File("Failed_Edges").delete();
		}
	}

	/** doConversion keys each node by its own row's value, also after a row without one. */
	@Test
	void conversionKeysEachNodeByItsRowsValue() throws Exception {
		AiServiceInfo.WSUniUrl = Services.publish(new UniService());
		// The first row has NULL d and the second d2; doConversion returns a map keyed by the desc
		// value, and the second node must map to its own uid even after the row without one.
		try (IConn conn = new Conn(); ResultSet rs = conn.createStatement().executeQuery("SELECT '" + TAG + "v1' n, NULL d UNION ALL SELECT '"
				+ TAG + "v2', 'd2'")) {
			Map<String, String> uids = DatabaseHelper.doConversion("thyroid", List.of(new Pair<>("n", "name"), new Pair<>("d", "desc")),
					rs, "desc", new NullAbbreviator(), new NullAbbreviator());
			assertEquals(Integer.toString(uid("thyroid", TAG + "v2")), uids.get("d2"));
		} finally {
			// uid() gives -1 for a missing node and delete() drops it, so cleanup works even if
			// either node was not created.
			delete(new ArrayList<>(List.of(uid("thyroid", TAG + "v1"), uid("thyroid", TAG + "v2"))));
		}
	}
}
