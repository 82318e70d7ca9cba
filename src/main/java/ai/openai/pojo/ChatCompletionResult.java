/*
 * Holds the parsed reply of a chat completion. The fields are private and have no setters, so Gson
 * fills them by name, using SerializedName for the snake_case keys. Callers mostly want
 * firstContent().
 */
package ai.openai.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * ChatCompletionResult: the reply of an OpenAI-style chat completion
 * ({"id", "object", "created", "model", "choices": [{"index", "message", "finish_reason"}], "usage"}).
 */
public class ChatCompletionResult {

	private String id;

	private String object;

	/**
	 * This is a primitive long, so a reply without "created" reads as 0.
	 */
	private long created;

	private String model;

	private List<Choice> choices;

	private Usage usage;

	public String getId() {
		return id;
	}

	public String getObject() {
		return object;
	}

	public long getCreated() {
		return created;
	}

	public String getModel() {
		return model;
	}

	public List<Choice> getChoices() {
		return choices;
	}

	public Usage getUsage() {
		return usage;
	}

	/**
	 * The text of the first choice, null when there is none.
	 */
	public String firstContent() {
		// These three checks return null instead of throwing when choices is missing, empty, or
		// has no message as its first choice. The content itself may still be null.
		if (choices == null || choices.isEmpty() || choices.get(0).getMessage() == null) {
			return null;
		}
		return choices.get(0).getMessage().getContent();
	}

	public static class Choice {

		/**
		 * This is a primitive int, so a choice without "index" reads as 0.
		 */
		private int index;

		private ChatMessage message;

		@SerializedName("finish_reason")
		private String finishReason;

		public int getIndex() {
			return index;
		}

		public ChatMessage getMessage() {
			return message;
		}

		public String getFinishReason() {
			return finishReason;
		}
	}

	public static class Usage {

		/**
		 * These counts are primitive ints, so a count missing from the usage block reads as 0.
		 */
		@SerializedName("prompt_tokens")
		private int promptTokens;

		@SerializedName("completion_tokens")
		private int completionTokens;

		@SerializedName("total_tokens")
		private int totalTokens;

		public int getPromptTokens() {
			return promptTokens;
		}

		public int getCompletionTokens() {
			return completionTokens;
		}

		public int getTotalTokens() {
			return totalTokens;
		}
	}
}
