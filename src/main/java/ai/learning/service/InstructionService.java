package ai.learning.service;

import ai.learning.pojo.InstructionEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Question/answer pairs written in a text, e.g. a list of questions each followed by its answer.
 */
public class InstructionService {

	/**
	 * The pairs of the content, in order: a line (trimmed) ending with a question mark ('?' or '？')
	 * is a question, and the non-empty lines after it up to the next question, trimmed and joined by
	 * "\n", are its answer. A question without answer lines, and the lines before the first
	 * question, are left out. Empty for a null content.
	 */
	public static List<InstructionEntity> getInstructionList(String content) {
		List<InstructionEntity> result = new ArrayList<InstructionEntity>();
		if (content == null) {
			return result;
		}
		String question = null;
		StringBuilder answer = new StringBuilder();
		for (String line : content.split("\r\n|\r|\n")) {
			line = line.trim();
			if (line.endsWith("?") || line.endsWith("？")) {
				addPair(result, question, answer);
				question = line;
				answer.setLength(0);
			} else if (question != null && !line.isEmpty()) {
				answer.append(answer.length() == 0 ? "" : "\n").append(line);
			}
		}
		addPair(result, question, answer);
		return result;
	}

	private static void addPair(List<InstructionEntity> result, String question, StringBuilder answer) {
		if (question != null && answer.length() > 0) {
			result.add(new InstructionEntity(question, answer.toString()));
		}
	}
}
