/*
 * Creates a category and two category instances under a unique tag, stores three QA pairs, and
 * runs TestQaAssociator.main with standard output captured. Pairs under the instance named by the
 * tag must print with that category's cid and name, and the pair under the other instance with
 * categoryId 0 and category null. Before that, addQaDetail with the static qaProcessor cleared
 * must report failed. finally restores output and deletes the pairs, index rows, category and
 * instances.
 */
package ai.test.service;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.learning.dao.QaPoolDao;
import ai.learning.service.CategoryInstanceService;
import ai.service.LearnService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * The QA main names each stored pair's category by its categoryId and associates it again; a pair
 * without a category fails, whether or not the QA processor was made before.
 */
class TestQaAssociatorTest {

	@Test
	void storedPairsArePrintedWithTheirCategoryOrNone() throws Exception {
		// nanoTime makes the tag, and with it the category name and questions, unique per run, so
		// the assertions only match this run's rows.
		String tag = "qa" + System.nanoTime();
		sql("INSERT INTO ai_subindex_category (name, `desc`) VALUES ('" + tag + "', 'd')");
		int instance = new CategoryInstanceService().addCategoryInstance(tag);
		// No category row is named tag + "x", so the pair stored under this instance has no
		// category.
		int none = new CategoryInstanceService().addCategoryInstance(tag + "x");
		int q0 = new QaPoolDao().addQaPair(tag + "丙？", "丙。", none, "c", 1, "f");
		int q1 = new QaPoolDao().addQaPair(tag + "甲？", "甲。", instance, "c", 1, "f");
		int q2 = new QaPoolDao().addQaPair(tag + "乙？", "乙。", instance, "c", 1, "f");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// cid is read back as text to build the expected categoryId in each printed pair.
			String cid = query("SELECT cid FROM ai_subindex_category WHERE name = '" + tag + "'");
			// as on a fresh start: no QA processor yet
			Field processor = LearnService.class.getDeclaredField("qaProcessor");
			processor.setAccessible(true);
			// set(null, null) works because qaProcessor is static. With it cleared, a question
			// that has no category must give status failed.
			processor.set(null, null);
			assertEquals("{\"status\":\"failed\"}", new LearnService().addQaDetail("{\"question\":\"丁？\",\"answer\":\"丁。\"}"));
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			TestQaAssociator.main(new String[0]);
			// Output is restored before the assertions, so failure messages go to the real
			// console.
			System.setOut(out);
			String text = printed.toString("UTF-8");
			for (String pair : new String[] { q1 + ", question=" + tag + "甲？, answer=甲。", q2 + ", question=" + tag + "乙？, answer=乙。" }) {
				assertTrue(text.contains("[qid=" + pair + ", categoryId=" + cid + ", category=" + tag + ","), text);
			}
			assertTrue(text.contains("[qid=" + q0 + ", question=" + tag + "丙？, answer=丙。, categoryId=0, category=null,"), text);
			// endsWith requires the Done line to be the very last output, ending in a single \n.
			assertTrue(text.endsWith("QaAssociator Done!\n"), text);
		} finally {
			System.setOut(out);
			// Rows are removed by the known qids and the tag, and the instances are removed
			// through the service.
			sql("DELETE FROM ai_qa_index WHERE qid IN (" + q0 + "," + q1 + "," + q2 + ")",
					"DELETE FROM ai_qa_pair WHERE qid IN (" + q0 + "," + q1 + "," + q2 + ")",
					"DELETE FROM ai_subindex_category WHERE name = '" + tag + "'");
			new CategoryInstanceService().deleteCategoryInstance(instance);
			new CategoryInstanceService().deleteCategoryInstance(none);
		}
	}
}
