package ai.utils.joins;

import ai.dao.joins.StructBracketDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bracket encodings: node trees such as "((圣地)((古)(塔)))" and the stored structure brackets.
 */
public class BracketUtil {

	/**
	 * The children of the outer bracket, in order: every top-level bracket group inside it and every
	 * run of text between them. "((圣地)((古)(塔)))" gives "(圣地)" and "((古)(塔))"; "(B((C)D))" gives
	 * "B" and "((C)D)". A text not wrapped in one outer bracket is split as it is.
	 */
	public static List<String> splitChildren(String encoding) {
		String inner = encoding;
		if (encoding.startsWith("(") && closingOf(encoding, 0) == encoding.length() - 1) {
			inner = encoding.substring(1, encoding.length() - 1);
		}
		List<String> result = new ArrayList<String>();
		int i = 0;
		while (i < inner.length()) {
			int end = inner.charAt(i) == '(' ? closingOf(inner, i) + 1 : textEnd(inner, i);
			result.add(inner.substring(i, end));
			i = end;
		}
		return result;
	}

	/**
	 * The number of structure brackets stored for the dimension (StructBracketDao).
	 */
	public static int size(int dimension) throws SQLException {
		return new StructBracketDao().getBrackets(dimension).size();
	}

	/** The index of the bracket closing the one at open; the last index when it is not closed. */
	private static int closingOf(String s, int open) {
		int depth = 0;
		for (int i = open; i < s.length(); i++) {
			if (s.charAt(i) == '(') {
				depth++;
			} else if (s.charAt(i) == ')' && --depth == 0) {
				return i;
			}
		}
		return s.length() - 1;
	}

	private static int textEnd(String s, int from) {
		int i = from;
		while (i < s.length() && s.charAt(i) != '(') {
			i++;
		}
		return i;
	}
}
