package ai.learning.service;

import ai.openai.pojo.ChatCompletionRequest;
import ai.openai.pojo.ChatCompletionResult;
import ai.qa.LLMConfig;
import ai.utils.qa.HttpUtil;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * ChatCompletionService
 * <p>
 * Sends an OpenAI-style chat completion request to the LLM server of the settings (LLMConfig.getUrl(), key
 * LLMConfig.getKey()) and reads its reply. A request that names no model gets LLMConfig.getModel().
 * </p>
 */
public class ChatCompletionService {

	/** Connect and read timeout (ms) of a completion. */
	private static final int TIMEOUT = 60000;

	private static Gson gson = new Gson();

	/**
	 * @throws IOException when the server cannot be reached, answers with an error or with no completion
	 */
	public static ChatCompletionResult handleCompletion(ChatCompletionRequest request) throws IOException {
		if (request.getModel() == null) {
			request.setModel(LLMConfig.getModel());
		}
		Map<String, String> header = new HashMap<>();
		header.put("Content-Type", "application/json");
		header.put("Authorization", "Bearer " + LLMConfig.getKey());
		String json = HttpUtil.httpPost(LLMConfig.getUrl(), header, gson.toJson(request), TIMEOUT);
		if (json == null) {
			throw new IOException("No reply from the LLM server " + LLMConfig.getUrl());
		}
		ChatCompletionResult result;
		try {
			result = gson.fromJson(json, ChatCompletionResult.class);
		} catch (JsonSyntaxException e) {
			throw new IOException("Unreadable reply from the LLM server: " + json, e);
		}
		if (result == null || result.getChoices() == null) {
			throw new IOException("No completion in the reply of the LLM server: " + json);
		}
		return result;
	}
}
