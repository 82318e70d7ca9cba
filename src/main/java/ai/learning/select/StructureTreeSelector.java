package ai.learning.select;

import ai.dao.asynchron.FrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.keywords.SubstitutionUtil;
import ai.learning.parallel.StructuredSentenceSubstitutionConsumer;
import ai.learning.text.SubstitutionString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The probable structures of phrases, as the structure learning learns them.
 * <p>
 * The node names in a phrase are substituted by the nodes' uids as the structure learning
 * substitutes pooled sentences (SubstitutionUtil.parallelFuzzySubstitution); the nodes of the
 * phrase are its uids, each once, in the order of the text. A phrase of 2 to
 * StructuredSentenceSubstitutionConsumer.MAX_DIMENSION nodes has the structures the learning shares
 * a sentence's count among (StructuredSentenceSubstitutionConsumer.structuresOf: each with its
 * share, from the factors of its patterns). A structure scores its frequency in the structure
 * frequency table (0 when the table holds none) plus its share, as if the phrase were learnt once
 * more; the phrase gets its LIMIT best structures, highest score first (equal scores by encoding).
 * Phrases of fewer or more nodes give nothing.
 * </p>
 * A structure is written over its uids and over the texts of its nodes as they stand in the phrase.
 */
public class StructureTreeSelector implements InputFilter<Map<String, List<StructurePlainTextUIDPair>>> {

	/** The most structures given for a phrase. */
	static final int LIMIT = 8;

	private static final Pattern UID = Pattern.compile("\\d+");

	private final FactorsDao factorsDao;
	private final FrequencyTable<Double> freqTable;

	/**
	 * @param factorsDao the factors of the structure patterns
	 * @param freqTable the frequencies of the structures
	 */
	public StructureTreeSelector(FactorsDao factorsDao, FrequencyTable<Double> freqTable) {
		this.factorsDao = factorsDao;
		this.freqTable = freqTable;
	}

	/** phrase -> its structures, in the order of the phrases. */
	public Map<String, List<StructurePlainTextUIDPair>> filter(Collection<String> phrases) {
		List<String> list = new ArrayList<String>(new LinkedHashSet<String>(phrases));
		List<SubstitutionString> substituted = list.isEmpty() ? new ArrayList<SubstitutionString>()
				: SubstitutionUtil.parallelFuzzySubstitution(list);

		Map<String, Map<String, Double>> shares = new LinkedHashMap<String, Map<String, Double>>();
		Map<String, Map<Integer, SubstitutionString>> words = new HashMap<String, Map<Integer, SubstitutionString>>();
		Set<String> encodings = new LinkedHashSet<String>();
		for (int i = 0; i < list.size(); i++) {
			SubstitutionString s = substituted.get(i);
			List<Integer> nodes = new ArrayList<Integer>(
					new LinkedHashSet<Integer>(SubstitutionUtil.substitutedStringtoUidList(s)));
			if (nodes.size() < 2 || nodes.size() > StructuredSentenceSubstitutionConsumer.MAX_DIMENSION) {
				continue;
			}
			Map<String, Double> structures = StructuredSentenceSubstitutionConsumer.structuresOf(nodes, factorsDao);
			shares.put(list.get(i), structures);
			words.put(list.get(i), s.getSubstitutionWords());
			encodings.addAll(structures.keySet());
		}
		Map<String, Double> freqs = encodings.isEmpty() ? new HashMap<String, Double>()
				: freqTable.getFrequency(new ArrayList<String>(encodings));

		Map<String, List<StructurePlainTextUIDPair>> result = new LinkedHashMap<String, List<StructurePlainTextUIDPair>>();
		for (Map.Entry<String, Map<String, Double>> e : shares.entrySet()) {
			Map<String, Double> scores = new HashMap<String, Double>();
			for (Map.Entry<String, Double> s : e.getValue().entrySet()) {
				Double freq = freqs.get(s.getKey());
				scores.put(s.getKey(), (freq == null ? 0 : freq) + s.getValue());
			}
			List<String> ranked = new ArrayList<String>(scores.keySet());
			ranked.sort((a, b) -> {
				int c = Double.compare(scores.get(b), scores.get(a));
				return c != 0 ? c : a.compareTo(b);
			});
			List<StructurePlainTextUIDPair> pairs = new ArrayList<StructurePlainTextUIDPair>();
			for (String encoding : ranked.subList(0, Math.min(LIMIT, ranked.size()))) {
				pairs.add(new StructurePlainTextUIDPair(encoding, plainText(encoding, words.get(e.getKey()))));
			}
			result.put(e.getKey(), pairs);
		}
		return result;
	}

	/** The encoding with each uid written as the text substituted by it. */
	private static String plainText(String encoding, Map<Integer, SubstitutionString> words) {
		Matcher m = UID.matcher(encoding);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			SubstitutionString word = words.get(Integer.valueOf(m.group()));
			m.appendReplacement(sb, Matcher.quoteReplacement(word == null ? m.group() : word.toFullString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
