package ai.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * StringUtils
 * <p>
 * Static text helpers: Chinese / English tests, full-width to half-width conversion, and the
 * cutting of text into sentences, short phrases, language runs, keywords and words.
 * </p>
 * Not final: ai.mr.utils.SearchStrUtil extends it and its callers reach these members through it.
 */
public class StringUtils {

	/** 中文句末标点：句子在其后结束 */
	private static final String CHINESE_SENTENCE_ENDS = "。！？";

	/** 英文句末标点：其后为空白或文本结尾时句子结束 */
	private static final String ENGLISH_SENTENCE_ENDS = ".!?";

	/** 紧跟句末标点、仍属于该句的收尾引号与括号 */
	private static final String CLOSING_MARKS = "”’」』）)\"'";

	/** 短语分隔符（'.' 另行处理） */
	private static final String PHRASE_DELIMITERS = "，。、；：！？,;!?\r\n\t";

	/** true for null or "" */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** str as the inside of a quoted script string: backslashes, quotes and line ends escaped; null stays null. */
	public static String escapeScript(String str) {
		return str == null ? null : str.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
				.replace("\r", "\\r").replace("\n", "\\n");
	}

	/** Caps str at maxWidth characters, ending a cut text with "..."; null stays null. */
	public static String abbreviate(String str, int maxWidth) {
		return org.apache.commons.lang3.StringUtils.abbreviate(str, maxWidth);
	}

	/** Joins the items' String.valueOf forms with separator between them. */
	public static String join(Collection<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(String.valueOf(item));
		}
		return sb.toString();
	}

	/** true when c is a Chinese (Han) character; punctuation is not. */
	public static boolean isChinese(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
	}

	/** true when str holds at least one Chinese (Han) character. */
	public static boolean isChinese(String str) {
		if (str == null) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (isChinese(str.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** true when str is not empty and every character is a Chinese (Han) character. */
	public static boolean isPureChinese(String str) {
		if (isEmpty(str)) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!isChinese(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * true when str is not empty and every character is ASCII (letters, digits, punctuation,
	 * spaces). Any Chinese or other non-ASCII character makes it false.
	 */
	public static boolean isPureEnglish(String str) {
		if (isEmpty(str)) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) > 127) {
				return false;
			}
		}
		return true;
	}

	/** true when str begins with a whitespace character. */
	public static boolean startWithSpace(String str) {
		return str != null && str.length() > 0 && Character.isWhitespace(str.charAt(0));
	}

	/**
	 * 全角转半角：全角字符 U+FF01..U+FF5E 变为对应的 ASCII 字符，全角空格 U+3000 变为空格。
	 * Other characters, such as 。 and Chinese text, are kept.
	 */
	public static String full2HalfChange(String str) {
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\u3000') {
				chars[i] = ' ';
			} else if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
				chars[i] = (char) (chars[i] - 0xFEE0);
			}
		}
		return new String(chars);
	}

	/** Trims both ends and turns each run of spaces into one space; line breaks are kept. null stays null. */
	public static String trimSpace(String str) {
		if (str == null) {
			return null;
		}
		return str.trim().replaceAll(" {2,}", " ");
	}

	/** "17,32,43" gives [17, 32, 43]; parts are trimmed and empty parts skipped. */
	public static List<Integer> id2IntList(String ids) {
		List<Integer> result = new ArrayList<Integer>();
		for (String id : ids.split(",")) {
			id = id.trim();
			if (id.length() > 0) {
				result.add(Integer.valueOf(id));
			}
		}
		return result;
	}

	/** Drops the brackets of a full encoding, e.g. "(ab)c" gives "abc". */
	public static String toPlainText(String fullEncoding) {
		return fullEncoding.replace("(", "").replace(")", "");
	}

	/**
	 * 纯文本：只留字母（含汉字）与空格，并去掉短于 minLength 个字符的词。
	 * For example "ERR 2023-01-01 at disk0 failed" with 3 gives "ERR disk failed".
	 */
	public static String toPureText(String str, int minLength) {
		String letters = str.replaceAll("[^\\p{L}\\s]+", " ");
		StringBuilder sb = new StringBuilder();
		for (String word : letters.trim().split("\\s+")) {
			if (word.codePointCount(0, word.length()) < minLength) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(word);
		}
		return sb.toString();
	}

	/**
	 * 按中文句末标点（。！？）与换行切成整句，句末标点及紧随的收尾引号留在句中。
	 * Sentences are trimmed and empty ones dropped.
	 */
	public static List<String> toFullChineseSentences(String text) {
		return toSentences(text, CHINESE_SENTENCE_ENDS, false);
	}

	/**
	 * 按英文句末标点（. ! ?）切成整句：标点后须为空白或文本结尾，所以 "3.5" 与 "a.txt" 不切开。
	 * Line breaks also end a sentence. Sentences are trimmed and empty ones dropped.
	 */
	public static List<String> toFullEnglishSentences(String text) {
		return toSentences(text, ENGLISH_SENTENCE_ENDS, true);
	}

	private static List<String> toSentences(String text, String ends, boolean spaceAfter) {
		List<String> result = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i++);
			if (c == '\r' || c == '\n') {
				addTrimmed(result, sb);
				continue;
			}
			sb.append(c);
			if (ends.indexOf(c) >= 0) {
				while (i < text.length() && (ends.indexOf(text.charAt(i)) >= 0
						|| CLOSING_MARKS.indexOf(text.charAt(i)) >= 0)) {
					sb.append(text.charAt(i++));
				}
				if (!spaceAfter || i == text.length() || Character.isWhitespace(text.charAt(i))) {
					addTrimmed(result, sb);
				}
			}
		}
		addTrimmed(result, sb);
		return result;
	}

	/**
	 * 切成短语：在中英文逗号、句号、顿号、分号、感叹号、问号、中文冒号、换行与制表符处切开。
	 * An ASCII '.' cuts only when no letter or digit follows it, so "3.5" and "a.txt" stay whole;
	 * ASCII ':' does not cut, so codes such as "BCM:1" stay whole. Phrases are trimmed and empty
	 * ones dropped.
	 */
	public static List<String> toShortPhrase(String text) {
		List<String> result = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			boolean cut = PHRASE_DELIMITERS.indexOf(c) >= 0;
			if (c == '.') {
				cut = i + 1 == text.length() || !Character.isLetterOrDigit(text.charAt(i + 1));
			}
			if (cut) {
				addTrimmed(result, sb);
			} else {
				sb.append(c);
			}
		}
		addTrimmed(result, sb);
		return result;
	}

	/**
	 * 按语言切分：汉字串与其他文字（如英文）串分开。数字、空白与标点不另起一段，随当前段走，
	 * e.g. "使用Java8编程，第3章" gives ["使用", "Java8", "编程，第3章"]. Runs are trimmed and empty
	 * ones dropped.
	 */
	public static List<String> splitByLang(String text) {
		List<String> result = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		int current = 0; // 0: none yet, 1: Chinese, 2: other letters
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int kind = isChinese(c) ? 1 : (Character.isLetter(c) ? 2 : 0);
			if (kind != 0 && current != 0 && kind != current) {
				addTrimmed(result, sb);
			}
			if (kind != 0) {
				current = kind;
			}
			sb.append(c);
		}
		addTrimmed(result, sb);
		return result;
	}

	/**
	 * Makes search text of each part: trimmed, inner whitespace runs made one space, and parts
	 * with no letter or digit (punctuation only) dropped. Order and duplicates are kept.
	 */
	public static List<String> toSearchText(List<String> parts) {
		List<String> result = new ArrayList<String>();
		for (String part : parts) {
			String text = part.trim().replaceAll("\\s+", " ");
			if (hasLetterOrDigit(text)) {
				result.add(text);
			}
		}
		return result;
	}

	/**
	 * 切成关键词：每个汉字串为一个关键词，其他文字按空白切成单词，单词两端的标点去掉。
	 * e.g. "PM API 错误" gives ["PM", "API", "错误"].
	 */
	public static List<String> splitToKeyword(String text) {
		List<String> result = new ArrayList<String>();
		for (String run : splitByLang(text)) {
			if (isChinese(run)) {
				result.add(run);
				continue;
			}
			for (String word : run.split("\\s+")) {
				word = stripNonWord(word);
				if (word.length() > 0) {
					result.add(word);
				}
			}
		}
		return result;
	}

	/**
	 * 切成单词列表：每个汉字为一个词，连续的其他字母与数字为一个词，其余字符只作分隔。
	 * e.g. "数据 base64 ok" gives ["数", "据", "base64", "ok"].
	 */
	public static List<String> splitToWordList(String text) {
		List<String> result = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (isChinese(c)) {
				addTrimmed(result, sb);
				result.add(String.valueOf(c));
			} else if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				addTrimmed(result, sb);
			}
		}
		addTrimmed(result, sb);
		return result;
	}

	/** The distinct words of splitToWordList, in first-seen order. */
	public static Set<String> splitToWords(String text) {
		return new LinkedHashSet<String>(splitToWordList(text));
	}

	/**
	 * true when word contains one of the stopping words: a stopping word with Chinese matches
	 * anywhere in word, any other matches a whole word of it (split as in splitToWordList),
	 * ignoring case.
	 */
	public static boolean containsStoppingWord(Set<String> stoppingWords, String word) {
		List<String> words = splitToWordList(word);
		for (String stop : stoppingWords) {
			if (isEmpty(stop)) {
				continue;
			}
			if (isChinese(stop)) {
				if (word.contains(stop)) {
					return true;
				}
			} else {
				for (String w : words) {
					if (w.equalsIgnoreCase(stop.trim())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static void addTrimmed(List<String> result, StringBuilder sb) {
		String text = sb.toString().trim();
		if (text.length() > 0) {
			result.add(text);
		}
		sb.setLength(0);
	}

	private static boolean hasLetterOrDigit(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (Character.isLetterOrDigit(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	private static String stripNonWord(String word) {
		int start = 0;
		int end = word.length();
		while (start < end && !Character.isLetterOrDigit(word.charAt(start))) {
			start++;
		}
		while (end > start && !Character.isLetterOrDigit(word.charAt(end - 1))) {
			end--;
		}
		return word.substring(start, end);
	}
}
