/*
 * Runs the hash and dictionary jobs through their main methods on vertices whose names carry a
 * per-run prefix. tables() registers a hybrid node table named by TAG and creates it before any
 * test. Each test adds thyroid vertices through node(), runs init hash so ai_unindex_hash has
 * their rows, then runs the job under test and checks the rows it wrote. cleanUp() deletes the
 * vertices, the index rows under their uids, the TAG-prefixed dictionary words and then the table
 * and its registration.
 */
package ai.client.migrate;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.dao.store.DictRepository;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;
import ai.service.UniService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs "init hash", "init comment" and "migrate unihash regular", run through their mains with
 * the arguments AiClient hands over, on vertices stored in the seeded table thyroid and a hybrid
 * table of the test.
 */
class HashDataInitTest {

	/**
	 * Ties names, words and the table name to this run; cleanup selects words with LIKE on it.
	 */
	static final String TAG = "h" + System.nanoTime();
	static final UniService uni = new UniService();
	/**
	 * Uids kept as text, since UniService takes and returns strings; cleanUp joins them into an IN
	 * list.
	 */
	static final List<String> added = new ArrayList<>();

	@BeforeAll
	static void tables() throws Exception {
		// Registers alias TAG with class BaseHybrid and type hybrid, then creates ai_node_TAG, so
		// defineHybrid in the first test has a table to write to.
		sql("INSERT INTO ai_subindex_node (alias, table_name, class_name, attr_gid, type) VALUES ('" + TAG + "', 'ai_node_"
				+ TAG + "', 'ai.vertex.hybrid.BaseHybrid', 0, 'hybrid')",
				"CREATE TABLE ai_node_" + TAG + " (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT)");
	}

	@AfterAll
	static void cleanUp() throws Exception {
		uni.deleteVertices(added.toArray(new String[0]));
		String uids = String.join(",", added);
		// Index rows are deleted by uid; dictionary words go with their ai_unindex_dict rows,
		// joined on sub_dict_table_index 3 for ai_dict_userch and 6 for ai_dict_english, before
		// the word rows themselves.
		sql("DELETE FROM ai_unindex_hash WHERE uid IN (" + uids + ")", "DELETE FROM ai_zindex_dict WHERE uid IN (" + uids + ")",
				"DELETE FROM ai_zindex_quick WHERE uid IN (" + uids + ")",
				"DELETE FROM ai_subindex_node WHERE alias = '" + TAG + "'", "DROP TABLE ai_node_" + TAG,
				"DELETE u FROM ai_unindex_dict u JOIN ai_dict_userch d ON u.sub_dict_table_index = 3 AND u.sub_id_in_table = d.id"
						+ " WHERE d.word LIKE '" + TAG + "%'",
				"DELETE FROM ai_dict_userch WHERE word LIKE '" + TAG + "%'",
				"DELETE u FROM ai_unindex_dict u JOIN ai_dict_english d ON u.sub_dict_table_index = 6 AND u.sub_id_in_table = d.id"
						+ " WHERE d.word LIKE '" + TAG + "%'",
				"DELETE FROM ai_dict_english WHERE word LIKE '" + TAG + "%'");
	}

	static String node(String name) {
		// No prefix is added here; every caller passes a TAG-prefixed name.
		String uid = uni.addVertex("thyroid", "<params><name>" + name + "</name><desc>d</desc></params>");
		assertTrue(Integer.parseInt(uid) > 0, name);
		added.add(uid);
		return uid;
	}

	@Test
	void initHashWritesPlainTextsAndBriefEncodings() throws Exception {
		String a = node(TAG + "甲");
		String b = node(TAG + "乙");
		// The hybrid has only a desc; its plain text is expected to be the names of a and b in
		// order and its brief encoding "a,b".
		String h = uni.defineHybrid(TAG, "<params><desc>no name</desc></params>", new String[] { a, b });
		assertTrue(Integer.parseInt(h) > 0);
		added.add(h);

		// -CN adds the rows that are missing
		HashDataInit.main(new String[] { "init", "hash", "-CN" });
		UniHash hash = new UniHash();
		assertEquals(TAG + "甲", hash.findByUid(Integer.parseInt(a)).getPlainText());
		UniHashEntry hybrid = hash.findByUid(Integer.parseInt(h));
		assertEquals(TAG + "甲" + TAG + "乙", hybrid.getPlainText());
		assertEquals(a + "," + b, hybrid.getBriefEncoding());
		assertTrue(hash.findAllHybrid().contains(Integer.parseInt(h)));

		// -N rebuilds the table from the graph
		sql("UPDATE ai_unindex_hash SET plain_text = 'x' WHERE uid = " + b);
		HashDataInit.main(new String[] { "init", "hash", "-N" });
		assertEquals(TAG + "乙", hash.findByUid(Integer.parseInt(b)).getPlainText());
		// After the rebuild the brief encoding of a plain node is its own uid.
		assertEquals(b, hash.findByUid(Integer.parseInt(b)).getBriefEncoding());
		assertTrue(hash.findAll().contains(Integer.parseInt(h)));
	}

	@Test
	void initCommentGivesAWordTheTextOfItsClosestNode() throws Exception {
		// Two nodes contain the word, one with a longer name and one equal to it; the hash rows
		// are written before the comment job runs.
		assertEquals("success", uni.addUserDictWords("[\"" + TAG + "词\"]"));
		node(TAG + "词组合");
		node(TAG + "词");
		HashDataInit.main(new String[] { "init", "hash", "-CN" });

		UniDictCommentUpdate.main(new String[] { "init", "comment" });
		int did = new DictRepository().bind("UserCh").getId(TAG + "词");
		// The comment must be the text of the node named exactly by the word, not of the longer
		// name containing it.
		assertEquals(TAG + "词", query("SELECT comments FROM ai_unindex_dict WHERE did = " + did));
	}

	@Test
	void migrateUnihashRegularIndexesAPlainTextToDictionaryIds() throws Exception {
		// The English word starts the node's plain text, so the migration has a dictionary word to
		// index under that uid.
		int word = new DictRepository().dict("English").putWord(TAG + "x");
		String uid = node(TAG + "x 新文本");
		HashDataInit.main(new String[] { "init", "hash", "-CN" });

		MigrateUnihashPlaintext.main(new String[] { "migrate", "unihash", "regular" });
		int did = new DictRepository().bind("UserCh").getId(TAG + "x 新文本");
		assertTrue(did > 0);
		// The whole plain text becomes a UserCh word whose did is linked to the uid in
		// ai_zindex_dict.
		assertNotNull(query("SELECT uid FROM ai_zindex_dict WHERE did = " + did + " AND uid = " + uid));
		// the level-2 words: those of the Chinese and English dictionaries
		assertNotNull(query("SELECT did FROM ai_zindex_quick WHERE uid = " + uid + " AND did = " + word));
	}
}
