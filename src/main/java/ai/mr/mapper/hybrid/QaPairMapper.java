package ai.mr.mapper.hybrid;

import ai.learn.questionAnswer.QuestionAnswerUtil;
import ai.learning.service.QaPairService;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 问答对通道：从已存的问答对中找答案
 *@ClassName: QaPairMapper
 *
 * Reads "original" (the questions), "keywords", "wildcards" and "category" of the parameters and
 * answers each question in turn from the stored QA pairs (QaPairService.getSQLAnswer) until one is
 * answered. Returns [String answer, Integer priority]: [null, 0] when none is; when the first of
 * "gpt" is a chat (QuestionAnswerUtil.isChat) the answer is given as a chat message, as
 * SimulatingTreeMapper does.
 */
public class QaPairMapper extends BaseMapper implements IMapper {

	@SuppressWarnings("unchecked")
	@Override
	public List<?> myMapping() {
		Map<String, Object> params = getParameters();
		Collection<String> questions = (Collection<String>) params.get("original");
		List<String> keywords = (List<String>) params.get("keywords");
		Set<String> wildcards = (Set<String>) params.get("wildcards");
		String category = (String) params.get("category");

		QaPairService service = new QaPairService();
		String answer = null;
		if (questions != null) {
			for (String question : questions) {
				answer = service.getSQLAnswer(question, keywords, wildcards, category);
				if (answer != null) {
					break;
				}
			}
		}

		Collection<String> context = (Collection<String>) params.get("gpt");
		if (answer != null && context != null && !context.isEmpty()
				&& QuestionAnswerUtil.isChat(context.iterator().next())) {
			answer = QuestionAnswerUtil.messageToJson(answer);
		}

		List<Object> result = new ArrayList<Object>();
		result.add(answer);
		result.add(answer == null ? 0 : getPriority());
		return result;
	}
}
