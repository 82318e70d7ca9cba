/*
 * Turns fixed groups of space-separated word ids into text. Each id is looked up in a dictionary
 * bound with "*", and the words of a group are joined with nothing between them. Each group ends
 * with ". ", and the trailing space is trimmed before printing.
 */
package ai.test.utils;

import ai.dao.store.DictRepository;
import ai.index.AiTextDictionary;

public class CreateTestString {
	public static void main(String[] argv) {
		String dids[] = {
				"3503202 3539743 3469286 3571734 3753505",
		 "3571734 3753505 3466122 3911744 3824500",
		 "3469286 3571734 3753505 3466122 3911744",
		 "1817129 3545739 3748276 3674524 3603124",
		};
		AiTextDictionary dict = new DictRepository().bind("*");
		StringBuilder sb = new StringBuilder();
		for (String did : dids) {
			// Integer.parseInt throws NumberFormatException on any non-numeric token.
			for (String id : did.split(" ")) {
				String word = dict.getWord(Integer.parseInt(id));
				sb.append(word);
			}
			sb.append(". ");
		}
		System.out.println(sb.toString().trim());
	}
	
}
