package ai.learning.pojo;

/**
 * A question found in a text with its answer (see InstructionService).
 */
public class InstructionEntity {
	private final String question;
	private final String answer;

	public InstructionEntity(String question, String answer) {
		this.question = question;
		this.answer = answer;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}
}
