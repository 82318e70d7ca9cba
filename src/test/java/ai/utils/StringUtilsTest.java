/*
 * Pins StringUtils' text helpers with fixed input and output pairs. They cover full-width to
 * half-width conversion, language checks, and splitting into sentences, phrases, words and
 * keywords. They also cover id parsing, whitespace trimming, bracket stripping and stop-word
 * lookup. Several cases are tied by their comments to callers that depend on the exact output.
 */
package ai.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

	@Test
	void full2HalfChangeConvertsFullWidthFormsOnly() {
		// CrawlService splits the converted text on ASCII punctuation, so ，！ must become , !
		assertEquals("ABC123,! x", StringUtils.full2HalfChange("ＡＢＣ１２３，！\u3000x"));
		// 。 and Chinese characters are not full-width forms and stay
		assertEquals("中文。", StringUtils.full2HalfChange("中文。"));
	}

	@Test
	void languageTests() {
		// isPureChinese fails on Chinese punctuation as well as on Latin letters.
		assertTrue(StringUtils.isPureChinese("泡泡乐园"));
		assertFalse(StringUtils.isPureChinese("泡泡乐园。"));
		assertFalse(StringUtils.isPureChinese("泡泡A"));
		// Digits, a colon and spaces still count as pure English.
		assertTrue(StringUtils.isPureEnglish("disk failed: code 12"));
		assertFalse(StringUtils.isPureEnglish("disk 失败"));
		// isChinese needs one Chinese character, and a full-width comma alone does not count.
		assertTrue(StringUtils.isChinese("disk 失败"));
		assertFalse(StringUtils.isChinese("disk，failed"));
	}

	@Test
	void sentencesAndPhrases() {
		// A Chinese sentence ends at 。, ！, ？ or a line break, a closing quote stays with the
		// sentence it ends, and the break itself is dropped.
		assertEquals(Arrays.asList("今天下雨。", "他说：“明天晴！”", "你去吗？", "好"),
				StringUtils.toFullChineseSentences("今天下雨。他说：“明天晴！”你去吗？\n好"));
		// The dot inside 3.5 does not end an English sentence, but a dot, ! or ? followed by a
		// space does.
		assertEquals(Arrays.asList("Disk failed.", "Version 3.5 is out!", "Retry?"),
				StringUtils.toFullEnglishSentences("Disk failed. Version 3.5 is out! Retry?"));
		// MigrateUnihashPlaintext inserts ';' before " The " to give toShortPhrase a boundary
		assertEquals(Arrays.asList("Failed to open the disk", "The path failed"),
				StringUtils.toShortPhrase("Failed to open the disk.; The path failed"));
		// Chinese commas, semicolons and line breaks split phrases, while 3.5 and BCM:1 stay
		// whole, and the trailing break leaves no empty phrase.
		assertEquals(Arrays.asList("版本3.5", "错误码BCM:1", "重试"),
				StringUtils.toShortPhrase("版本3.5，错误码BCM:1；重试\n"));
	}

	@Test
	void wordsAndKeywords() {
		// Parts break where Chinese meets Latin letters, but digits and the Chinese comma stay
		// with the text around them, so 编程，第3章 is one part.
		assertEquals(Arrays.asList("使用", "Java8", "编程，第3章"), StringUtils.splitByLang("使用Java8编程，第3章"));
		// Each part is trimmed, and a part that is only punctuation is dropped.
		assertEquals(Arrays.asList("使用", "Java"), StringUtils.toSearchText(Arrays.asList(" 使用 ", "，", "Java ")));
		// Latin words stay whole as keywords, and the Chinese word stays in one piece.
		assertEquals(Arrays.asList("PM", "API", "错误"), StringUtils.splitToKeyword("PM API 错误"));
		// AiPoolDao stores this count as the sentence dimension
		assertEquals(Arrays.asList("数", "据", "base64", "ok"), StringUtils.splitToWordList("数据 base64-ok"));
		// Tokens holding digits, here the date and disk0, are dropped.
		assertEquals("ERR disk failed", StringUtils.toPureText("ERR 2023-01-01 at disk0 failed", 3));
	}

	@Test
	void parsingHelpers() {
		assertEquals(Arrays.asList(17, 32, 43), StringUtils.id2IntList("17,32,43"));
		// Spaces around and between ids are ignored.
		assertEquals(Arrays.asList(17, 32), StringUtils.id2IntList(" 17, 32 "));
		// ErrorStringSpliter splits on line breaks after trimSpace, so they must survive
		assertEquals("a b\nc", StringUtils.trimSpace("  a   b\nc  "));
		// Brackets are removed and their content is kept.
		assertEquals("abc", StringUtils.toPlainText("(ab)c"));
		Set<String> stops = new HashSet<>(Arrays.asList("the", "的"));
		// English stop words match whole words regardless of case, so "The" matches but "theory"
		// does not, while Chinese stop words match inside the text.
		assertTrue(StringUtils.containsStoppingWord(stops, "The disk"));
		assertTrue(StringUtils.containsStoppingWord(stops, "我的书"));
		assertFalse(StringUtils.containsStoppingWord(stops, "theory"));
	}
}
