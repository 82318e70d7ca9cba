package ai.learning.select;

import ai.calc.select.Selector;
import ai.dao.asynchron.FrequencyTable;
import ai.index.AiTextDictionary;
import ai.learning.parallel.KShingleSubstitutionProducer;
import ai.learning.text.SubstitutionString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The high-frequency words of phrases, one group per phrase.
 * <p>
 * A phrase is cut into its k-shingles as the shingle learning cuts pooled sentences
 * (KShingleSubstitutionProducer, with the given dictionary), so that a shingle is looked up under
 * the text its frequency was counted under; a shingle made twice counts once. Each shingle is
 * paired with its frequency (0 when the table holds none) and the pairs of the phrase, in the order
 * of the shingles, go through the selector: the shingles it chooses are the group of the phrase.
 * Phrases of which it chooses none give no group.
 * </p>
 */
public class HighFreqWordSelector implements InputFilter<Collection<? extends Collection<SubstitutionString>>> {

	private final AiTextDictionary dict;
	private final FrequencyTable<Double> freqTable;
	private final Selector<Pair<SubstitutionString, Double>> selector;

	/**
	 * @param dict the dictionary whose words a shingle keeps whole
	 * @param freqTable the frequencies of the shingles
	 * @param selector chooses among the (shingle, frequency) pairs of a phrase
	 */
	public HighFreqWordSelector(AiTextDictionary dict, FrequencyTable<Double> freqTable,
			Selector<Pair<SubstitutionString, Double>> selector) {
		this.dict = dict;
		this.freqTable = freqTable;
		this.selector = selector;
	}

	/** The groups, in the order of the phrases. */
	public Collection<? extends Collection<SubstitutionString>> filter(Collection<String> phrases) {
		List<Set<SubstitutionString>> shingled = new ArrayList<Set<SubstitutionString>>();
		Set<String> texts = new LinkedHashSet<String>();
		for (String phrase : phrases) {
			Set<SubstitutionString> shingles = new LinkedHashSet<SubstitutionString>(
					KShingleSubstitutionProducer.shingles(phrase, dict));
			for (SubstitutionString s : shingles) {
				texts.add(s.toFullString());
			}
			shingled.add(shingles);
		}
		Map<String, Double> freqs = texts.isEmpty() ? new HashMap<String, Double>()
				: freqTable.getFrequency(new ArrayList<String>(texts));

		List<List<SubstitutionString>> groups = new ArrayList<List<SubstitutionString>>();
		for (Set<SubstitutionString> shingles : shingled) {
			List<Pair<SubstitutionString, Double>> pairs = new ArrayList<Pair<SubstitutionString, Double>>();
			for (SubstitutionString s : shingles) {
				Double freq = freqs.get(s.toFullString());
				pairs.add(new ImmutablePair<SubstitutionString, Double>(s, freq == null ? 0.0 : freq));
			}
			if (pairs.isEmpty()) {
				continue;
			}
			List<SubstitutionString> group = new ArrayList<SubstitutionString>();
			for (Pair<SubstitutionString, Double> p : selector.select(pairs)) {
				group.add(p.getLeft());
			}
			if (!group.isEmpty()) {
				groups.add(group);
			}
		}
		return groups;
	}
}
