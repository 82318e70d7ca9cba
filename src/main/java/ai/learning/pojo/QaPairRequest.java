package ai.learning.pojo;

/**
 * The JSON a QA-pair question is asked with (KnowledgeService.qaPair): {question, category}.
 */
public class QaPairRequest {
	private String question;
	private String category;

	public String getQuestion() {
		return question;
	}

	public String getCategory() {
		return category;
	}
}
