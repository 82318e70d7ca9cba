package ai.learning.text;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A text in which some spans were substituted, each by one id (a node uid, or a dictionary did).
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

	/** The text as given, every substituted span written out as it stands there. */
	public String toFullString() {
		return text;
	}

	/**
	 * The ids substituted, in position order, separated by single spaces (the form of the word and
	 * node lists of ai_struct_word_prob and ai_struct_node_freq); "" when nothing was substituted.
	 */
	public String toUIDString() {
		StringBuilder sb = new StringBuilder();
		for (Integer id : positions.values()) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(id);
		}
		return sb.toString();
	}

	/** The count of positions of the substituted form (for "学历收入" with "学历" substituted, 3). */
	public int length() {
		int length = text.length();
		for (String word : words.values()) {
			length -= word.length() - 1;
		}
		return length;
	}

	/**
	 * Id -> the span substituted by it, as a SubstitutionString without substitutions; an id
	 * substituted at several positions gives the span of its first position.
	 */
	public Map<Integer, SubstitutionString> getSubstitutionWords() {
		Map<Integer, SubstitutionString> result = new LinkedHashMap<Integer, SubstitutionString>();
		for (Map.Entry<Integer, Integer> e : positions.entrySet()) {
			result.putIfAbsent(e.getValue(), new SubstitutionString(words.get(e.getKey()),
					Collections.<Integer, Integer>emptyMap(), Collections.<Integer, String>emptyMap()));
		}
		return result;
	}

	/**
	 * The positions from (inclusive) to to (exclusive) of the substituted form, with their text and
	 * their substitutions (positions counted from from).
	 * 
	 * @throws IndexOutOfBoundsException unless 0 <= from <= to <= length()
	 */
	public SubstitutionString subShingle(int from, int to) {
		if (from < 0 || to > length() || from > to) {
			throw new IndexOutOfBoundsException("subShingle(" + from + ", " + to + ") of length " + length());
		}
		Map<Integer, Integer> subPositions = new LinkedHashMap<Integer, Integer>();
		Map<Integer, String> subWords = new LinkedHashMap<Integer, String>();
		for (Map.Entry<Integer, Integer> e : positions.subMap(from, to).entrySet()) {
			subPositions.put(e.getKey() - from, e.getValue());
			subWords.put(e.getKey() - from, words.get(e.getKey()));
		}
		return new SubstitutionString(text.substring(offset(from), offset(to)), subPositions, subWords);
	}

	/** true when the whole text is one substituted span. */
	public boolean isDictionaryWord() {
		return positions.size() == 1 && length() == 1;
	}

	/** Where position stands in text: the characters before it, substituted spans at full length. */
	private int offset(int position) {
		int offset = position;
		for (String word : words.headMap(position).values()) {
			offset += word.length() - 1;
		}
		return offset;
	}

	/** Equal when text, positions and substituted spans are. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SubstitutionString)) {
			return false;
		}
		SubstitutionString other = (SubstitutionString) obj;
		return text.equals(other.text) && positions.equals(other.positions) && words.equals(other.words);
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, positions, words);
	}
}
