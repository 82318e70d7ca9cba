package ai.simulate.search;

import ai.dao.asynchron.FrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;
import ai.learning.select.ResidNodeFilterParam;
import ai.utils.StringUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The proximity matchers, by kind:
 * <ul>
 * <li>3: text proximity of the keywords to the plain texts of the node hash (UniHash), no parameters;</li>
 * <li>5: the same, weighted: parameters "unihash" (UniHash), "factorsDao" (FactorsDao, node factors by
 * uid), "freqTable" (FrequencyTable&lt;Double&gt;, phrase frequencies), "residParam"
 * (ResidNodeFilterParam); a missing one is taken as for kind 3.</li>
 * </ul>
 * Texts are compared in their fuzzy form (half-width, lower case, no whitespace). A keyword k matches
 * the node of plain text t with the proximity 1 when t equals k; |t| / |k| when k holds t (|t| &ge; 2);
 * |k| / |t| when t holds k (|k| &ge; 2) and, for a hybrid or set, at most resid of its members (brief
 * encoding) have a text that k does not hold. Of the nodes a keyword matches, the closest are kept:
 * at most limit, each with at least ratio times the proximity of the closest (ResidNodeFilterParam;
 * kind 3 takes generatepParam(0)). The score of a node is the sum of its proximities over the keywords,
 * times (kind 5) its factor (1 when it has none) and 1 + ln(1 + f), f the frequency of its plain text
 * (0 when the table has none).
 */
public class InputProximityMatchers {

	/** The shortest text matched as a part of another. */
	private static final int MIN_PART = 2;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> InputProximityMatcher<? super T> getProximityMatcher(Class<T> type, int kind, Map<String, ?> params) {
		if (type != String.class) {
			throw new IllegalArgumentException("No proximity matcher for " + type.getName());
		}
		switch (kind) {
		case 3:
			return (InputProximityMatcher) new TextProximityMatcher(new UniHash(), null, null, ResidNodeFilterParam.generatepParam(0));
		case 5:
			UniHash uniHash = (UniHash) params.get("unihash");
			ResidNodeFilterParam param = (ResidNodeFilterParam) params.get("residParam");
			return (InputProximityMatcher) new TextProximityMatcher(uniHash == null ? new UniHash() : uniHash,
					(FactorsDao) params.get("factorsDao"), (FrequencyTable<Double>) params.get("freqTable"),
					param == null ? ResidNodeFilterParam.generatepParam(0) : param);
		default:
			throw new IllegalArgumentException("No proximity matcher of kind " + kind);
		}
	}

	/** The fuzzy form of a text: half-width, lower case, without whitespace. */
	static String toFuzzy(String s) {
		String half = StringUtils.full2HalfChange(s);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < half.length(); i++) {
			char c = half.charAt(i);
			if (!Character.isWhitespace(c)) {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}

	private static class TextProximityMatcher implements InputProximityMatcher<String> {
		private final UniHash uniHash;
		private final FactorsDao factorsDao;
		private final FrequencyTable<Double> freqTable;
		private final ResidNodeFilterParam param;

		TextProximityMatcher(UniHash uniHash, FactorsDao factorsDao, FrequencyTable<Double> freqTable, ResidNodeFilterParam param) {
			this.uniHash = uniHash;
			this.factorsDao = factorsDao;
			this.freqTable = freqTable;
			this.param = param;
		}

		public Map<Integer, Double> match(List<? extends String> inputs, Collection<Integer> nodes) {
			Map<Integer, String> texts = uniHash.getPlainTexts();
			Map<Integer, String> fuzzy = new LinkedHashMap<Integer, String>();
			for (Map.Entry<Integer, String> e : texts.entrySet()) {
				if (e.getValue() != null && (nodes == null || nodes.contains(e.getKey()))) {
					String f = toFuzzy(e.getValue());
					if (!f.isEmpty()) {
						fuzzy.put(e.getKey(), f);
					}
				}
			}
			Map<Integer, Double> result = new LinkedHashMap<Integer, Double>();
			for (String input : inputs) {
				String k = input == null ? "" : toFuzzy(input);
				if (k.isEmpty()) {
					continue;
				}
				List<Map.Entry<Integer, Double>> candidates = new ArrayList<Map.Entry<Integer, Double>>();
				for (Map.Entry<Integer, String> e : fuzzy.entrySet()) {
					double p = proximity(k, e.getKey(), e.getValue(), texts);
					if (p > 0) {
						candidates.add(new AbstractMap.SimpleEntry<Integer, Double>(e.getKey(), p));
					}
				}
				Collections.sort(candidates, (a, b) -> a.getValue().equals(b.getValue()) ? a.getKey() - b.getKey()
						: Double.compare(b.getValue(), a.getValue()));
				for (int i = 0; i < candidates.size() && i < param.getLimit()
						&& candidates.get(i).getValue() >= param.getRatio() * candidates.get(0).getValue(); i++) {
					result.merge(candidates.get(i).getKey(), candidates.get(i).getValue(), Double::sum);
				}
			}
			if (!result.isEmpty() && (factorsDao != null || freqTable != null)) {
				weigh(result, texts);
			}
			return result;
		}

		private double proximity(String k, int uid, String t, Map<Integer, String> texts) {
			if (k.equals(t)) {
				return 1;
			}
			if (t.length() >= MIN_PART && k.contains(t)) {
				return (double) t.length() / k.length();
			}
			if (k.length() >= MIN_PART && t.contains(k) && residuals(uid, k, texts) <= param.getResid()) {
				return (double) k.length() / t.length();
			}
			return 0;
		}

		/** The members of the hybrid or set uid whose text k does not hold; 0 for a plain node. */
		private int residuals(int uid, String k, Map<Integer, String> texts) {
			UniHashEntry entry = uniHash.findByUid(uid);
			if (entry == null || entry.getBriefEncoding() == null) {
				return 0;
			}
			String[] members = entry.getBriefEncoding().split(",");
			if (members.length <= 1) {
				return 0;
			}
			int count = 0;
			for (String member : members) {
				String text = null;
				try {
					text = texts.get(Integer.valueOf(member.trim()));
				} catch (NumberFormatException e) {
					// not a uid
				}
				if (text == null || !k.contains(toFuzzy(text))) {
					count++;
				}
			}
			return count;
		}

		private void weigh(Map<Integer, Double> scores, Map<Integer, String> texts) {
			Map<String, Double> factors = new HashMap<String, Double>();
			if (factorsDao != null) {
				List<String> keys = new ArrayList<String>();
				for (Integer uid : scores.keySet()) {
					keys.add(String.valueOf(uid));
				}
				factors = factorsDao.getFactors(keys);
			}
			Map<String, Double> freqs = new HashMap<String, Double>();
			if (freqTable != null) {
				List<String> phrases = new ArrayList<String>();
				for (Integer uid : scores.keySet()) {
					phrases.add(texts.get(uid));
				}
				freqs = freqTable.getFrequency(phrases);
			}
			for (Map.Entry<Integer, Double> e : scores.entrySet()) {
				Double factor = factors.get(String.valueOf(e.getKey()));
				Double freq = freqs.get(texts.get(e.getKey()));
				e.setValue(e.getValue() * (factor == null ? 1 : factor) * (1 + Math.log(1 + (freq == null ? 0 : freq))));
			}
		}
	}
}
