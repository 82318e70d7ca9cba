package ai.openai.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * ChatCompletionRequest: the body of an OpenAI-style POST /v1/chat/completions
 * ({"model", "messages", "temperature", "max_tokens", "user"}); a field left null is not sent.
 */
public class ChatCompletionRequest {

	private String model;

	private List<ChatMessage> messages;

	private Double temperature;

	@SerializedName("max_tokens")
	private Integer maxTokens;

	/** The end user (a session id), for the server's own tracking. */
	private String user;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public List<ChatMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<ChatMessage> messages) {
		this.messages = messages;
	}

	public Double getTemperature() {
		return temperature;
	}

	public void setTemperature(Double temperature) {
		this.temperature = temperature;
	}

	public Integer getMaxTokens() {
		return maxTokens;
	}

	public void setMaxTokens(Integer maxTokens) {
		this.maxTokens = maxTokens;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
