package ai.test.service;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.learning.dao.QaPoolDao;
import ai.learning.service.CategoryInstanceService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The QA main names each stored pair's category by its categoryId and associates it again. */
class TestQaAssociatorTest {

	@Test
	void storedPairsArePrintedWithTheirCategory() throws Exception {
		String tag = "qa" + System.nanoTime();
		sql("INSERT INTO ai_subindex_category (name, `desc`) VALUES ('" + tag + "', 'd')");
		int instance = new CategoryInstanceService().addCategoryInstance(tag);
		int q1 = new QaPoolDao().addQaPair(tag + "甲？", "甲。", instance, "c", 1, "f");
		int q2 = new QaPoolDao().addQaPair(tag + "乙？", "乙。", instance, "c", 1, "f");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			String cid = query("SELECT cid FROM ai_subindex_category WHERE name = '" + tag + "'");
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			TestQaAssociator.main(new String[0]);
			System.setOut(out);
			String text = printed.toString("UTF-8");
			for (String pair : new String[] { q1 + ", question=" + tag + "甲？, answer=甲。", q2 + ", question=" + tag + "乙？, answer=乙。" }) {
				assertTrue(text.contains("[qid=" + pair + ", categoryId=" + cid + ", category=" + tag + ","), text);
			}
			assertTrue(text.endsWith("QaAssociator Done!\n"), text);
		} finally {
			System.setOut(out);
			sql("DELETE FROM ai_qa_index WHERE qid IN (" + q1 + "," + q2 + ")", "DELETE FROM ai_qa_pair WHERE qid IN (" + q1 + "," + q2 + ")",
					"DELETE FROM ai_subindex_category WHERE name = '" + tag + "'");
			new CategoryInstanceService().deleteCategoryInstance(instance);
		}
	}
}
