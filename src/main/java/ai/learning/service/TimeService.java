package ai.learning.service;

import ai.openai.pojo.ChatCompletionRequest;
import ai.openai.pojo.ChatMessage;
import ai.service.pojo.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TimeService
 * <p>
 * Works out the date and time a conversation speaks of ("明天下午三点", "next Monday") by asking the LLM server:
 * a system message gives the current time and asks for the answer as "yyyy-MM-dd HH:mm:ss", then the
 * conversation follows.
 * </p>
 */
public class TimeService {

	static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	static final String SYSTEM_PROMPT = "Current time: %s. Work out the date and time the conversation refers to"
			+ " and answer only with it, in the form " + TIME_FORMAT + ".";

	private static final Pattern TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");

	/**
	 * @return status "success" with the time (the first "yyyy-MM-dd[ HH:mm[:ss]]" of the reply) in data, or
	 *         status "failed" when the server cannot be reached or names no time
	 */
	public Object timeInference(List<ChatMessage> messages) {
		List<ChatMessage> all = new ArrayList<>();
		String now = new SimpleDateFormat(TIME_FORMAT).format(new Date());
		all.add(new ChatMessage("system", String.format(SYSTEM_PROMPT, now)));
		if (messages != null) {
			all.addAll(messages);
		}
		ChatCompletionRequest request = new ChatCompletionRequest();
		request.setMessages(all);
		request.setTemperature(0.0);
		try {
			String text = ChatCompletionService.handleCompletion(request).firstContent();
			if (text != null) {
				Matcher m = TIME.matcher(text);
				if (m.find()) {
					return new Response("success", m.group());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new Response("failed", null);
	}
}
