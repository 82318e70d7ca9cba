package ai.learning.pojo;

/**
 * A question/answer pair of the QA store (ai_qa_pair) as the services read and write it in JSON:
 * category is the name of the pair's category instance, categoryId the cid of the category of that
 * name (ai_subindex_category).
 */
public class QaPair {
	private int qid;
	private String question;
	private String answer;
	private int categoryId;
	private String category;
	private String classId;
	private Integer typeId;
	private String filename;

	public QaPair() {
	}

	public QaPair(int qid, String question, String answer, int categoryId, String category, String classId,
			Integer typeId, String filename) {
		this.qid = qid;
		this.question = question;
		this.answer = answer;
		this.categoryId = categoryId;
		this.category = category;
		this.classId = classId;
		this.typeId = typeId;
		this.filename = filename;
	}

	public int getQid() {
		return qid;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getClassId() {
		return classId;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public String getFilename() {
		return filename;
	}

	@Override
	public String toString() {
		return "QaPair [qid=" + qid + ", question=" + question + ", answer=" + answer + ", categoryId=" + categoryId
				+ ", category=" + category + ", classId=" + classId + ", typeId=" + typeId + ", filename=" + filename
				+ "]";
	}
}
