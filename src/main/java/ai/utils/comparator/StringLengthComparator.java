package ai.utils.comparator;

import java.util.Comparator;

/**
 * Orders texts by their length alone (texts of one length compare equal, so a stable sort keeps
 * their order).
 */
public class StringLengthComparator implements Comparator<String> {
	private final boolean longestFirst;

	/**
	 * @param longestFirst true for the longest text first, false for the shortest first
	 */
	public StringLengthComparator(boolean longestFirst) {
		this.longestFirst = longestFirst;
	}

	@Override
	public int compare(String a, String b) {
		return longestFirst ? Integer.compare(b.length(), a.length()) : Integer.compare(a.length(), b.length());
	}
}
