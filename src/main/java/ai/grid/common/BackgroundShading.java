/*
 * Wraps runs of lines of an HTML text in a div when they belong to the background. The text is
 * parsed into a character grid, a GridRecognizer with CharacterMergeHandler groups equal
 * neighbouring characters into areas, and MergeAreas.getFinalArea returns the areas whose nodes
 * mark rows. Those row indices then decide where div tags open and close while each grid row is
 * written back followed by <BR>.
 */
package ai.grid.common;

import ai.calc.grid.MergeAreas;
import ai.graph.Area;
import ai.graph.Node;
import ai.grid.GridRecognizer;
import ai.grid.handler.CharacterMergeHandler;
import ai.utils.grid.String2Object;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 给生成的 HTML 文本加底纹（同 TestAreaMerge 的流程）：文本按行转成字符矩阵，相同字符合并成区域，
 * 与最大区域（底）相接的区域所在的行包进 &lt;div id='eng'&gt;（连续的行共用一个 div），每行以 &lt;BR&gt; 结束。
 */
public class BackgroundShading {

	public static String addBackgroundHtml(String html) {
		Character[][] arr = String2Object.string2Object(String2Object.parseHtml(html));
		// An empty grid has no rows to mark, so the input comes back unchanged rather than as an
		// empty string.
		if (arr.length == 0) {
			return html;
		}
		// The anonymous subclass reaches recognizeImage through a local method; the grid goes in
		// as the first of three layers, and the other two are null.
		List<Area<Character>> areas = new GridRecognizer<Character>() {
			List<Area<Character>> recognize() {
				return recognizeImage(new Character[][][] {arr, null, null}, new CharacterMergeHandler());
			}
		}.recognize();
		List<Area<Character>> back = new MergeAreas<Character>().getFinalArea(areas, arr, null);
		// A TreeSet keeps row numbers unique, so a row touched by several areas is still wrapped
		// only once.
		Set<Integer> rows = new TreeSet<Integer>();
		if (back != null) {
			for (Area<Character> area : back) {
				for (Node<Character> node : area.getChilds()) {
					rows.add(node.getData().getRow());
				}
			}
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			StringBuilder line = new StringBuilder();
			for (Character c : arr[i]) {
				line.append(c);
			}
			// Checking the rows on either side lets consecutive marked rows share one div: with
			// rows 2 and 3 marked, the div opens before row 2 and closes after row 3. Rows -1 and
			// arr.length are never in the set, so the first and last rows open and close
			// correctly.
			boolean in = rows.contains(i), prev = rows.contains(i - 1), next = rows.contains(i + 1);
			if (in && !prev) {
				buf.append("<div id='eng'>");
			}
			buf.append(line);
			if (in && !next) {
				buf.append("</div>");
			}
			buf.append("<BR>");
		}
		return buf.toString();
	}
}
