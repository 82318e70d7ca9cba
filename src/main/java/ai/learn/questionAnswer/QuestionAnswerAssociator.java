package ai.learn.questionAnswer;

import ai.learning.dao.QaPoolDao;
import ai.learning.service.CategoryInstanceService;

import java.io.IOException;

/**
 * Stores question/answer pairs (ai_qa_pair) in a category instance, named by the category given,
 * and associates each with the nodes its question and answer name (BucketHandler).
 */
public class QuestionAnswerAssociator {

	private final BucketHandler handler;
	private final QaPoolDao qaPoolDao = new QaPoolDao();
	private final CategoryInstanceService categoryInstanceService = new CategoryInstanceService();

	public QuestionAnswerAssociator(BucketHandler handler) {
		this.handler = handler;
	}

	/**
	 * Adds the pair to the category instance named category and indexes it. Returns false when no
	 * category instance has that name (nothing is stored), or on a database error (a pair stored
	 * but not indexed is left for UniService.cleanQaIndex).
	 * 
	 * @throws IOException not by this implementation (errors give false); declared for its callers
	 */
	public boolean associate(String question, String answer, String category, String classId, Integer typeId,
			String filename) throws IOException {
		int cid = categoryInstanceService.getCategoryInstanceId(category);
		if (cid < 0) {
			return false;
		}
		int qid = qaPoolDao.addQaPair(question, answer, cid, classId, typeId, filename);
		return qid > 0 && handler.handle(qid, question, answer, category);
	}

	/**
	 * Sets every field of the stored pair qid, moving it to the category instance named category,
	 * and indexes it again. Returns false when there is no pair qid or no category instance of that
	 * name (nothing is changed), or on a database error.
	 * 
	 * @throws IOException not by this implementation (errors give false); declared for its callers
	 */
	public boolean associate(int qid, String question, String answer, String category, String classId,
			Integer typeId, String filename) throws IOException {
		int cid = categoryInstanceService.getCategoryInstanceId(category);
		if (cid < 0) {
			return false;
		}
		return qaPoolDao.updateQaPair(qid, question, answer, cid, classId, typeId, filename)
				&& handler.handle(qid, question, answer, category);
	}
}
