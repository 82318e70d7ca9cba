package ai.learning.pojo;

/**
 * The JSON a QA-pair question is answered with (KnowledgeService.qaPair): {answer, priority}; {"priority":0}
 * when there is no answer.
 */
public class QaPairResponse {
	private String answer;
	private int priority;

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
