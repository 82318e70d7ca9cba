package ai.seq.mr.shuffler;

import ai.learning.bean.WordsBean;
import ai.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cuts a text into the fragments a text learner learns: sentences, then parts of at most granularity
 * words, then every run of consecutive words of a part. Words are those of
 * StringUtils.splitToWordList (each Chinese character a word, each run of other letters and digits
 * a word); a part or fragment is written as its words joined by single spaces.
 */
public class StringShuffler {

	/**
	 * The sentences of the text (cut at Chinese and English sentence ends and line breaks), in order;
	 * sentences without a word are left out. The granularity does not cut sentences.
	 */
	public static List<String> splitPhrase(String text, int granularity) {
		List<String> result = new ArrayList<String>();
		for (String chinese : StringUtils.toFullChineseSentences(text)) {
			for (String sentence : StringUtils.toFullEnglishSentences(chinese)) {
				if (!StringUtils.splitToWordList(sentence).isEmpty()) {
					result.add(sentence);
				}
			}
		}
		return result;
	}

	/**
	 * The parts of the sentence: its phrases (cut at commas and the other marks of
	 * StringUtils.toShortPhrase), a phrase of more than granularity words cut into consecutive parts
	 * of granularity words (the last one shorter), in order.
	 */
	public List<String> splitSentce(String sentence, int granularity) {
		List<String> result = new ArrayList<String>();
		for (String phrase : StringUtils.toShortPhrase(sentence)) {
			List<String> words = StringUtils.splitToWordList(phrase);
			for (int from = 0; from < words.size(); from += granularity) {
				result.add(String.join(" ", words.subList(from, Math.min(from + granularity, words.size()))));
			}
		}
		return result;
	}

	/**
	 * Every run of one to granularity consecutive words of the part, each with the factor times the
	 * number of times it occurs in the part, in the order of myShuffling.
	 */
	public Map<String, Double> splitSentcePart(String part, int granularity, double factor) {
		List<WordsBean> beans = new ArrayList<WordsBean>();
		for (String word : StringUtils.splitToWordList(part)) {
			beans.add(new WordsBean(word));
		}
		Map<String, Double> result = new LinkedHashMap<String, Double>();
		for (String fragment : myShuffling(beans, granularity)) {
			result.merge(fragment, factor, Double::sum);
		}
		return result;
	}

	/**
	 * Every run of one to window consecutive beans, written as their words joined by single spaces:
	 * by the position of its first bean, then by length. "A", "B", "C" with window 2 give "A", "A B",
	 * "B", "B C", "C".
	 */
	public List<String> myShuffling(List<WordsBean> beans, int window) {
		List<String> result = new ArrayList<String>();
		for (int from = 0; from < beans.size(); from++) {
			StringBuilder sb = new StringBuilder();
			for (int to = from; to < beans.size() && to - from < window; to++) {
				if (to > from) {
					sb.append(' ');
				}
				sb.append(beans.get(to));
				result.add(sb.toString());
			}
		}
		return result;
	}
}
