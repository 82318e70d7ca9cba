package weixin.tools;

import ai.utils.ServiceInfoConfig;
import ai.utils.qa.HttpUtil;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * TulingThread
 * <p>
 * Worker for the Tuling chat-robot API (v2 protocol): questions handed in by ask() wait in one queue; a started
 * TulingThread takes them in turn, posts each to the robot (setting tuling.url, key tuling.key) and completes
 * its future with the robot's text answer, or with null when the robot gives none (error code, no text, not
 * reachable). KnowledgeService starts one as a daemon on first use.
 * </p>
 */
public class TulingThread extends Thread {

	/** Request timeout (ms) of one call to the robot. */
	private static final int TIMEOUT = 10000;

	/** Tuling's intent codes below this one are errors (4xxx: key or quota; 5000, 6000: no answer). */
	private static final int FIRST_ANSWER_CODE = 10000;

	private static BlockingQueue<Task> tasks = new LinkedBlockingQueue<>();

	private static Gson gson = new Gson();

	public TulingThread() {
		super("TulingThread");
	}

	/**
	 * Queues a question for the robot.
	 * @param userId the asker (a session id; Tuling takes letters and digits, at most 32), null for an anonymous one
	 * @return the future answer (null when the robot gives none)
	 */
	public static CompletableFuture<String> ask(String question, String userId) {
		Task task = new Task(question, userId);
		tasks.add(task);
		return task.answer;
	}

	@Override
	public void run() {
		while (true) {
			Task task;
			try {
				task = tasks.take();
			} catch (InterruptedException e) {
				return;
			}
			String answer = null;
			try {
				answer = callRobot(task.question, task.userId);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			task.answer.complete(answer);
		}
	}

	private static String callRobot(String question, String userId) {
		String user = userId == null ? "" : userId.replaceAll("[^A-Za-z0-9]", "");
		if (user.isEmpty()) {
			user = "anonymous";
		} else if (user.length() > 32) {
			user = user.substring(0, 32);
		}
		JsonObject inputText = new JsonObject();
		inputText.addProperty("text", question);
		JsonObject perception = new JsonObject();
		perception.add("inputText", inputText);
		JsonObject userInfo = new JsonObject();
		userInfo.addProperty("apiKey", ServiceInfoConfig.get("tuling.key"));
		userInfo.addProperty("userId", user);
		JsonObject request = new JsonObject();
		request.addProperty("reqType", 0);
		request.add("perception", perception);
		request.add("userInfo", userInfo);

		Map<String, String> header = new HashMap<>();
		header.put("Content-Type", "application/json");
		String json = HttpUtil.httpPost(ServiceInfoConfig.get("tuling.url"), header, gson.toJson(request), TIMEOUT);
		if (json == null) {
			return null;
		}
		JsonObject reply = JsonParser.parseString(json).getAsJsonObject();
		JsonObject intent = reply.getAsJsonObject("intent");
		if (intent == null || !intent.has("code") || intent.get("code").getAsInt() < FIRST_ANSWER_CODE) {
			System.err.println("[TulingThread] no answer: " + json);
			return null;
		}
		JsonArray results = reply.getAsJsonArray("results");
		if (results == null) {
			return null;
		}
		StringBuilder answer = new StringBuilder();
		for (JsonElement e : results) {
			JsonObject r = e.getAsJsonObject();
			if (r.has("resultType") && "text".equals(r.get("resultType").getAsString())) {
				JsonObject values = r.getAsJsonObject("values");
				if (values != null && values.has("text")) {
					if (answer.length() > 0) {
						answer.append('\n');
					}
					answer.append(values.get("text").getAsString());
				}
			}
		}
		return answer.length() > 0 ? answer.toString() : null;
	}

	private static class Task {

		private final String question;

		private final String userId;

		private final CompletableFuture<String> answer = new CompletableFuture<>();

		Task(String question, String userId) {
			this.question = question;
			this.userId = userId;
		}
	}
}
