package ai.learning.text;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A text in which some spans were substituted, each by one id (a node uid).
 * <p>
 * Positions count the substituted form: every character left as it is takes one position, and
 * every substituted span takes a single position, whatever its length. For "学历收入" with "学历"
 * substituted by uid 7, the substituted form is [7, 收, 入] and position 0 holds uid 7.
 * </p>
 */
public class SubstitutionString {

	/** The text as given. */
	private final String text;

	/** Position in the substituted form -> the id that took it, in position order. */
	private final SortedMap<Integer, Integer> positions;

	/** Position in the substituted form -> the span of text substituted there, as written in text. */
	private final SortedMap<Integer, String> words;

	/**
	 * positions and words must have the same keys, and the words, put back at their positions,
	 * must give text again; both maps are copied.
	 */
	public SubstitutionString(String text, Map<Integer, Integer> positions, Map<Integer, String> words) {
		this.text = text;
		this.positions = Collections.unmodifiableSortedMap(new TreeMap<Integer, Integer>(positions));
		this.words = Collections.unmodifiableSortedMap(new TreeMap<Integer, String>(words));
	}

	/** Position in the substituted form -> the id substituted there, ordered by position. */
	public Map<Integer, Integer> getSubsitutionPositions() {
		return positions;
	}
}
