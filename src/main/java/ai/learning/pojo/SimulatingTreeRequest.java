package ai.learning.pojo;

/**
 * The JSON a question is asked of the simulating tree with (KnowledgeService.simulatingTree): {question, category}.
 */
public class SimulatingTreeRequest {
	private String question;
	private String category;

	public String getQuestion() {
		return question;
	}

	public String getCategory() {
		return category;
	}
}
