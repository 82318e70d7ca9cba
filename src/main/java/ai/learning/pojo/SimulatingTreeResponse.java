package ai.learning.pojo;

/**
 * The JSON the simulating tree answers with (KnowledgeService.simulatingTree): {answer, priority}; {"priority":0}
 * when there is no answer.
 */
public class SimulatingTreeResponse {
	private String answer;
	private int priority;

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
