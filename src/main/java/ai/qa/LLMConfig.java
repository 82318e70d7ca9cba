package ai.qa;

import ai.utils.ServiceInfoConfig;

/**
 * LLMConfig
 * <p>
 * The chat-completion (LLM) server the program talks to, from the settings (ServiceInfoConfig): llm.type
 * ("gpt", "vicuna", "lagi" or another name; read once, it chooses KnowledgeService's answer channels), llm.url
 * (the OpenAI-style chat completions address), llm.key (sent as "Authorization: Bearer ...") and llm.model
 * (the model named in a request that names none). All types speak the one OpenAI-style protocol. The address,
 * key and model are read at each call, so that a system property set later still counts.
 * </p>
 */
public class LLMConfig {

	public static final String LLM_TYPE = get("llm.type", "gpt");

	public static String getUrl() {
		return get("llm.url", null);
	}

	public static String getKey() {
		return get("llm.key", "");
	}

	public static String getModel() {
		return get("llm.model", "gpt-3.5-turbo");
	}

	private static String get(String key, String defaultValue) {
		String value = ServiceInfoConfig.get(key);
		return value == null ? defaultValue : value.trim();
	}
}
