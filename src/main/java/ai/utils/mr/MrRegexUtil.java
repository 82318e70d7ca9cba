/*
 * Regex helpers: the first or all matches of a caller's pattern, cleanup of an error title, and
 * parsing of component names with their numbers into an insertion-ordered map.
 */
package ai.utils.mr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>错误码查询的正则工具（ai.mr.mapper.basic 的 Mapper 使用）</p>
 */
public class MrRegexUtil {

	// 组件名（字母或下划线）及其后的编号组："ABC 12 13" 中 group(1) 为 ABC，group(2) 为 " 12 13"
	private static final Pattern COMP_NUMS = Pattern.compile("([a-zA-Z_]+)((?:\\W*\\d+)+)");

	private static final Pattern NUM = Pattern.compile("\\d+");

	/**
	 * input 中 regex 的第一个匹配，没有时为 null
	 */
	public static String getFirstMatch(String input, String regex) {
		// The pattern is compiled on every call; an invalid regex throws PatternSyntaxException.
		Matcher m = Pattern.compile(regex).matcher(input);
		return m.find() ? m.group() : null;
	}

	/**
	 * input 中 regex 的全部匹配（按出现顺序），没有时为空表
	 */
	public static List<String> getAllMatch(String input, String regex) {
		List<String> result = new ArrayList<String>();
		Matcher m = Pattern.compile(regex).matcher(input);
		while (m.find()) {
			result.add(m.group());
		}
		return result;
	}

	/**
	 * 去除无效的标识获取真实的错误标题：去掉两端的标点和空白，连续空白并为一个空格。
	 * "- disk  full." 得 "disk full"
	 */
	public static String formatErrorTitle(String title) {
		// The first replace trims leading and trailing runs of ASCII punctuation and whitespace;
		// the second collapses inner whitespace. A title of only punctuation gives "".
		return title.replaceAll("^[\\p{Punct}\\s]+|[\\p{Punct}\\s]+$", "").replaceAll("\\s+", " ");
	}

	/**
	 * 组件名 -> 其后的编号，按出现顺序："ABC 12 13 DEF 4" 得 {ABC=[12, 13], DEF=[4]}；
	 * 同名组件再次出现时编号接在后面
	 */
	public static Map<String, List<String>> parseCompNum(String key) {
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		Matcher m = COMP_NUMS.matcher(key);
		while (m.find()) {
			// A name found again reuses its list, so "A 1 A 2" gives {A=[1, 2]}.
			List<String> nums = result.get(m.group(1));
			if (nums == null) {
				nums = new ArrayList<String>();
				result.put(m.group(1), nums);
			}
			// Group 2 still holds separators such as "-1,2"; NUM keeps only the digit runs, giving
			// [1, 2]. A name with no number after it, like ABC in "ABC DEF 4", never matches.
			Matcher n = NUM.matcher(m.group(2));
			while (n.find()) {
				nums.add(n.group());
			}
		}
		return result;
	}
}
