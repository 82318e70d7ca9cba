package ai.learn.questionAnswer;

import ai.openai.pojo.ChatMessage;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Questions given either as plain text or in chat form: a JSON array of chat messages
 * ([{"role":"user","content":"..."}, ...], see ChatMessage).
 */
public class QuestionAnswerUtil {
	private static final Gson GSON = new Gson();

	/** Whether the question is in chat form: a non-empty JSON array of messages, each with role and content. */
	public static boolean isChat(String question) {
		return messages(question) != null;
	}

	/**
	 * The question asked: in chat form the content of the last "user" message (of the last message
	 * when none is from the user); otherwise the text itself.
	 */
	public static String getQuestionStr(String question) {
		ChatMessage[] messages = messages(question);
		if (messages == null) {
			return question;
		}
		for (int i = messages.length - 1; i >= 0; i--) {
			if ("user".equals(messages[i].getRole())) {
				return messages[i].getContent();
			}
		}
		return messages[messages.length - 1].getContent();
	}

	/** The answer as a chat message: {"role":"assistant","content":answer}. */
	public static String messageToJson(String answer) {
		return GSON.toJson(new ChatMessage("assistant", answer));
	}

	/** The messages of a question in chat form, null when it is not. */
	private static ChatMessage[] messages(String question) {
		if (question == null || !question.trim().startsWith("[")) {
			return null;
		}
		try {
			ChatMessage[] messages = GSON.fromJson(question, ChatMessage[].class);
			if (messages == null || messages.length == 0) {
				return null;
			}
			for (ChatMessage m : messages) {
				if (m == null || m.getRole() == null || m.getContent() == null) {
					return null;
				}
			}
			return messages;
		} catch (JsonParseException e) {
			return null;
		}
	}
}
