/*
 * Reads text from a file or a classpath resource, reduces HTML to plain text with line breaks, and
 * splits text into a ragged character matrix, one row per line. Each method's result fits the next
 * one's input.
 */
package ai.utils.grid;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 文本（HTML）与字符矩阵的转换（TestAreaMerge）
 */
public class String2Object {

	/**
	 * 读 UTF-8 文本：先按文件路径，没有该文件时按类路径资源；读不到时为 ""
	 */
	public static String readHtml(String name) {
		try {
			Path path = Paths.get(name);
			// The file path is tried first, so a file on disk shadows a classpath resource of the
			// same name.
			if (Files.isRegularFile(path)) {
				return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
			}
			try (InputStream in = String2Object.class.getClassLoader().getResourceAsStream(name)) {
				if (in != null) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * HTML 转为纯文本：&lt;br&gt; 与 &lt;/p&gt;、&lt;/div&gt; 换行，其它标签去掉，常用实体还原；回车去掉
	 */
	public static String parseHtml(String html) {
		String s = html.replace("\r", "");
		// Break tags become newlines before the next line strips all tags; the other order would
		// drop the breaks. Matching ignores case, so "<BR/>" counts.
		s = s.replaceAll("(?i)<br\\s*/?>|</p\\s*>|</div\\s*>", "\n");
		s = s.replaceAll("<[^>]*>", "");
		// "&amp;" is decoded last, so "&amp;lt;" ends as "&lt;" and not "<".
		s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&amp;", "&");
		return s;
	}

	/**
	 * 每行一个字符数组（行可长短不一）；末尾的空行去掉
	 */
	public static Character[][] string2Object(String text) {
		// Limit -1 keeps trailing empty strings for the loop below: "ab\n\n" splits to ["ab", "",
		// ""] and n drops from 3 to 1. For "" n ends at 0, giving an empty matrix; inner empty
		// lines stay as zero-length rows.
		String[] lines = text.split("\n", -1);
		int n = lines.length;
		while (n > 0 && lines[n - 1].isEmpty()) {
			n--;
		}
		Character[][] result = new Character[n][];
		for (int i = 0; i < n; i++) {
			result[i] = new Character[lines[i].length()];
			for (int j = 0; j < lines[i].length(); j++) {
				result[i][j] = lines[i].charAt(j);
			}
		}
		return result;
	}
}
