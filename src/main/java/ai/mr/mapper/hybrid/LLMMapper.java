package ai.mr.mapper.hybrid;

import ai.learning.service.ChatCompletionService;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.openai.pojo.ChatCompletionRequest;
import ai.openai.pojo.ChatMessage;
import ai.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * LLMMapper
 * <p>
 * Answer channel 8 of KnowledgeService: asks the LLM server of the settings (LLMConfig, through
 * ChatCompletionService) the question (params "original", joined by a line break), after a system message
 * "extendPrompt" when one is given; "sessionId" goes as the request's user. "tagStr" and "vectorDbWhere"
 * select documents of a vector store, which the plain chat-completion protocol has no place for: they are
 * not sent. Returns [answer, priority]; when the server gives no answer the answer is null and the priority 0.
 * </p>
 */
public class LLMMapper extends BaseMapper implements IMapper {

	@SuppressWarnings("unchecked")
	@Override
	public List<?> myMapping() {
		Map<String, Object> params = getParameters();
		Collection<String> questions = (Collection<String>) params.get("original");
		String sessionId = (String) params.get("sessionId");
		String extendPrompt = (String) params.get("extendPrompt");

		String answer = null;
		String question = String.join("\n", questions);
		if (!StringUtils.isEmpty(question)) {
			List<ChatMessage> messages = new ArrayList<>();
			if (!StringUtils.isEmpty(extendPrompt)) {
				messages.add(new ChatMessage("system", extendPrompt));
			}
			messages.add(new ChatMessage("user", question));
			ChatCompletionRequest request = new ChatCompletionRequest();
			request.setMessages(messages);
			request.setUser(sessionId);
			try {
				answer = ChatCompletionService.handleCompletion(request).firstContent();
			} catch (IOException e) {
				System.err.println("[LLMMapper] no answer from the LLM server: " + e.getMessage());
			}
		}
		if (StringUtils.isEmpty(answer)) {
			answer = null;
			setPriority(0);
		} else {
			answer = answer.trim();
		}
		List<Object> result = new ArrayList<>();
		result.add(answer);
		result.add(getPriority());
		return result;
	}
}
