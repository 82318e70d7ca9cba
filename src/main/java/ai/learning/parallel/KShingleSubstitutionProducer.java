package ai.learning.parallel;

import ai.dao.Pool;
import ai.dao.asynchron.PooledPhrase;
import ai.index.AiTextDictionary;
import ai.learning.AiGlobalLrn;
import ai.learning.text.SubstitutionString;
import ai.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Takes sentences from a pool and makes their k-shingles.
 * <p>
 * A sentence is cut into tokens: a Chinese character, a run of other letters and digits (a word),
 * or any other non-blank character; whitespace only separates. Scanning from the left, the longest
 * run of at most 8 tokens whose text (from its first to its last token, inner whitespace included)
 * is a word of the dictionary, and is 2 or more characters long, is substituted by its did; a token
 * left so is a unit of its own. The k-shingles are the runs of 1 to 5 consecutive units, each as
 * the sub-shingle of the substituted sentence (toFullString() gives its text); shingles of fewer
 * than 2 characters, of more than 255 or without a letter are left out. A shingle met twice in a
 * sentence is made twice.
 * </p>
 */
public class KShingleSubstitutionProducer extends DelayedPoolProducer<SubstitutionString, PooledPhrase> {

	/** The most units of a shingle. */
	private static final int MAX_SHINGLE = 5;

	/** The most tokens a dictionary word is looked for over. */
	private static final int MAX_WORD_TOKENS = 8;

	/** The longest shingle made (the frequency table holds no longer ones). */
	private static final int MAX_LENGTH = 255;

	private final AiTextDictionary dict;

	public KShingleSubstitutionProducer(AiTextDictionary dict, Pool<PooledPhrase> pool) {
		super(8, AiGlobalLrn.POOL_WAIT_UNIT, 64, pool);
		this.dict = dict;
	}

	public void init() {
	}

	@Override
	protected Collection<SubstitutionString> delayedProduce(PooledPhrase sentence) throws Exception {
		return shingles(sentence.getText(), dict);
	}

	/** The k-shingles of the text as the class makes them (none for null), in order. */
	public static List<SubstitutionString> shingles(String text, AiTextDictionary dict) {
		List<SubstitutionString> shingles = new ArrayList<SubstitutionString>();
		if (text == null) {
			return shingles;
		}
		List<int[]> tokens = tokenize(text);

		Set<String> spans = new HashSet<String>();
		for (int i = 0; i < tokens.size(); i++) {
			for (int j = i; j < Math.min(i + MAX_WORD_TOKENS, tokens.size()); j++) {
				String span = text.substring(tokens.get(i)[0], tokens.get(j)[1]);
				if (span.length() >= 2) {
					spans.add(span);
				}
			}
		}
		Map<String, Integer> dids = spans.isEmpty() ? new LinkedHashMap<String, Integer>() : dict.batchDictIDLookup(spans);

		// units: {start, end, start position, end position} (positions of the substituted form)
		List<int[]> units = new ArrayList<int[]>();
		Map<Integer, Integer> positions = new LinkedHashMap<Integer, Integer>();
		Map<Integer, String> words = new LinkedHashMap<Integer, String>();
		// shift: characters that substituted words took beyond their one position
		int shift = 0;
		int i = 0;
		while (i < tokens.size()) {
			int start = tokens.get(i)[0];
			int next = i + 1;
			int end = tokens.get(i)[1];
			Integer did = null;
			for (int j = Math.min(i + MAX_WORD_TOKENS, tokens.size()) - 1; j >= i; j--) {
				String span = text.substring(start, tokens.get(j)[1]);
				if (span.length() >= 2 && dids.containsKey(span)) {
					did = dids.get(span);
					end = tokens.get(j)[1];
					next = j + 1;
					break;
				}
			}
			int position = start - shift;
			if (did != null) {
				positions.put(position, did);
				words.put(position, text.substring(start, end));
				shift += end - start - 1;
				units.add(new int[] { start, end, position, position + 1 });
			} else {
				units.add(new int[] { start, end, position, position + end - start });
			}
			i = next;
		}
		SubstitutionString substituted = new SubstitutionString(text, positions, words);

		for (int a = 0; a < units.size(); a++) {
			for (int b = a; b < Math.min(a + MAX_SHINGLE, units.size()); b++) {
				String shingle = text.substring(units.get(a)[0], units.get(b)[1]);
				if (shingle.length() > MAX_LENGTH) {
					break;
				}
				if (shingle.length() < 2 || !hasLetter(shingle)) {
					continue;
				}
				shingles.add(substituted.subShingle(units.get(a)[2], units.get(b)[3]));
			}
		}
		return shingles;
	}

	/** The tokens of the text, each as {start, end}. */
	private static List<int[]> tokenize(String text) {
		List<int[]> tokens = new ArrayList<int[]>();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			int end = i + 1;
			if (!StringUtils.isChinese(c) && Character.isLetterOrDigit(c)) {
				while (end < text.length() && !StringUtils.isChinese(text.charAt(end))
						&& Character.isLetterOrDigit(text.charAt(end))) {
					end++;
				}
			}
			tokens.add(new int[] { i, end });
			i = end;
		}
		return tokens;
	}

	private static boolean hasLetter(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isLetter(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}
}
