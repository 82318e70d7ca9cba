package ai.learning.bean;

import ai.learning.LearningBean;
import ai.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One word of a text; toString() gives the word.
 */
public class WordsBean implements LearningBean<WordsBean> {

	private final String word;

	public WordsBean(String word) {
		this.word = word;
	}

	/**
	 * The words of the text as beans, in order, as StringUtils.splitToWordList cuts them (each
	 * Chinese character a word, each run of other letters and digits a word). This bean's own word
	 * plays no part.
	 */
	public List<LearningBean<WordsBean>> stringToList(String text) {
		List<LearningBean<WordsBean>> result = new ArrayList<LearningBean<WordsBean>>();
		for (String w : StringUtils.splitToWordList(text)) {
			result.add(new WordsBean(w));
		}
		return result;
	}

	@Override
	public String toString() {
		return word;
	}
}
