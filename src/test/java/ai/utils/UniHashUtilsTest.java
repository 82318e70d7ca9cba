package ai.utils;

import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ai.index.unindex.impl.UniHash;
import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The node encodings read from the node hash: B+4 新能源车 over B+3 新能源 (over B+1 新, B+2 能源),
 * B+5 车 and B+9, which the hash lacks.
 */
class UniHashUtilsTest {

	static final int B = 2147480100;

	@Test
	void encodingsGoOneLevelOrDownToTheNodes() throws Exception {
		sql("INSERT INTO ai_unindex_hash (uid, plain_text, brief_encoding) VALUES (" + (B + 1) + ", '新', '" + (B + 1) + "'), ("
				+ (B + 2) + ", '能源', '" + (B + 2) + "'), (" + (B + 3) + ", '新能源', '" + (B + 1) + "," + (B + 2) + "'), (" + (B + 5)
				+ ", '车', '" + (B + 5) + "'), (" + (B + 4) + ", '新能源车', '" + (B + 3) + "," + (B + 5) + "," + (B + 9) + "')");
		try {
			assertEquals((B + 3) + "," + (B + 5) + "," + (B + 9), UniHashUtils.encodeBrief(B + 4));
			assertEquals("((新能源)(车))", UniHashUtils.encodeShort(B + 4));
			assertEquals("(((新)(能源))(车))", UniHashUtils.encodeLong(B + 4));
			assertEquals("(能源)", UniHashUtils.encodeShort(B + 2));
			assertNull(UniHashUtils.encodeLong(B + 9));

			// 买[新能源车]吧[B+9]: a substituted span becomes the full encoding, or stays without hash row
			SubstitutionString s = new SubstitutionString("买新能源车吧某", Map.of(1, B + 4, 3, B + 9), Map.of(1, "新能源车", 3, "某"));
			SubstitutionString full = SubstitutionUtil.substituteNodeFullTextEncoding(s, new UniHash());
			assertEquals("买(((新)(能源))(车))吧某", full.toFullString());
			assertEquals(s.getSubsitutionPositions(), full.getSubsitutionPositions());
		} finally {
			sql("DELETE FROM ai_unindex_hash WHERE uid BETWEEN " + B + " AND " + (B + 9));
		}
	}
}
