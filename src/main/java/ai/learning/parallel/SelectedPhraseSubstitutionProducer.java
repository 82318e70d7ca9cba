package ai.learning.parallel;

import ai.dao.Pool;
import ai.dao.asynchron.PooledPhrase;
import ai.index.unindex.impl.UniHash;
import ai.learning.AiGlobalLrn;
import ai.learning.text.SubstitutionString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Takes selected phrases from a pool and makes their hybrid candidates.
 * <p>
 * Scanning a phrase from the left, the longest span that is the plain text of a vertex of the node
 * hash (UniHash; the lowest uid of that text) is substituted by its uid, and the scan goes on after
 * it; every other character is a unit of its own. The hybrid candidates of the phrase are its runs
 * of 2 or more consecutive units that neither start nor end with whitespace and are at most 255
 * characters long, each as the sub-shingle of the substituted phrase (toFullString() gives its
 * text), each text once per phrase. The node texts are read at the first phrase; texts that are
 * blank or hold a bracket are left out.
 * </p>
 */
public class SelectedPhraseSubstitutionProducer extends DelayedPoolProducer<SubstitutionString, PooledPhrase> {

	/** The longest candidate made (the frequency table holds no longer ones). */
	private static final int MAX_LENGTH = 255;

	private final UniHash uniHash;

	/** Plain text -> the lowest uid of the node hash; read at the first phrase. */
	private Map<String, Integer> nodes;
	private int maxNodeLength;

	public SelectedPhraseSubstitutionProducer(Pool<PooledPhrase> pool, UniHash uniHash) {
		super(8, AiGlobalLrn.POOL_WAIT_UNIT, 64, pool);
		this.uniHash = uniHash;
	}

	public void init() {
	}

	@Override
	protected Collection<SubstitutionString> delayedProduce(PooledPhrase phrase) throws Exception {
		List<SubstitutionString> candidates = new ArrayList<SubstitutionString>();
		String text = phrase.getText();
		if (text == null) {
			return candidates;
		}
		Map<String, Integer> known = nodes();

		// units: {start, end}; unit k takes position k of the substituted form
		List<int[]> units = new ArrayList<int[]>();
		Map<Integer, Integer> positions = new LinkedHashMap<Integer, Integer>();
		Map<Integer, String> words = new LinkedHashMap<Integer, String>();
		int i = 0;
		while (i < text.length()) {
			int end = i + 1;
			for (int length = Math.min(maxNodeLength, text.length() - i); length >= 1; length--) {
				Integer uid = known.get(text.substring(i, i + length));
				if (uid != null) {
					positions.put(units.size(), uid);
					words.put(units.size(), text.substring(i, i + length));
					end = i + length;
					break;
				}
			}
			units.add(new int[] { i, end });
			i = end;
		}
		SubstitutionString substituted = new SubstitutionString(text, positions, words);

		Set<String> seen = new HashSet<String>();
		for (int a = 0; a < units.size(); a++) {
			if (Character.isWhitespace(text.charAt(units.get(a)[0]))) {
				continue;
			}
			for (int b = a + 1; b < units.size(); b++) {
				int start = units.get(a)[0], end = units.get(b)[1];
				if (end - start > MAX_LENGTH) {
					break;
				}
				if (Character.isWhitespace(text.charAt(end - 1)) || !seen.add(text.substring(start, end))) {
					continue;
				}
				candidates.add(substituted.subShingle(a, b + 1));
			}
		}
		return candidates;
	}

	private synchronized Map<String, Integer> nodes() {
		if (nodes == null) {
			nodes = uniHash.getEncodableTexts();
			maxNodeLength = nodes.keySet().stream().mapToInt(String::length).max().orElse(0);
		}
		return nodes;
	}
}
