package ai.learning.service;

import ai.openai.pojo.ChatCompletionRequest;
import ai.openai.pojo.ChatCompletionResult;
import ai.openai.pojo.ChatMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * OpenAIService
 * <p>
 * One-shot prompts to the LLM server (ChatCompletionService): the prompt is sent as the only user message.
 * </p>
 */
public class OpenAIService {

	/**
	 * @param prompt the whole prompt, e.g. "Translate this into English:\n" followed by the text
	 * @return the reply text (trimmed), null when the reply has none
	 * @throws IOException when the server cannot be reached or answers with an error
	 */
	public String translate(String prompt) throws IOException {
		List<ChatMessage> messages = new ArrayList<>();
		messages.add(new ChatMessage("user", prompt));
		ChatCompletionRequest request = new ChatCompletionRequest();
		request.setMessages(messages);
		request.setTemperature(0.0);
		ChatCompletionResult result = ChatCompletionService.handleCompletion(request);
		String text = result.firstContent();
		return text == null ? null : text.trim();
	}
}
