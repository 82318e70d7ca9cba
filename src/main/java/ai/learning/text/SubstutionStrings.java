package ai.learning.text;

import java.util.Collections;

/**
 * Makers of SubstitutionStrings.
 */
public class SubstutionStrings {

	/**
	 * The text as it is, with nothing substituted: every character takes one position, and
	 * toFullString() gives the text back (an encoding such as "(ab)c" keeps its brackets).
	 */
	public static SubstitutionString parseTextRaw(String text) {
		return new SubstitutionString(text, Collections.<Integer, Integer>emptyMap(),
				Collections.<Integer, String>emptyMap());
	}
}
