/*
 * Tests the KnowledgeService operations that call other servers, each replaced by a stub process
 * started before the service is published. stub runs a single-file Java program on a free port,
 * waits until it accepts connections and points a system property at it; ServiceGlobal.init then
 * reloads the settings. The tests are ordered because the last one kills the LLM stub: translate
 * then answers its input unchanged, and questionAnswer falls through to Tuling. TAG puts a
 * run-unique string into every request, so an answer can only echo it if it came from a stub.
 */
package ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceCall;
import ai.qa.LLMConfig;
import ai.utils.ServiceGlobal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * KnowledgeService's outside-server jobs over SOAP (translate, gptCompletions, timeInference, detectIntent and
 * the LLM/Tuling fall-through of questionAnswer), against the stand-ins of stubs/ started here as child
 * processes on free localhost ports; the settings point at them by system properties.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KnowledgeLlmTest {

	/**
	 * A nanoTime suffix makes this run's text unlike anything already stored.
	 */
	static final String TAG = "kl" + System.nanoTime();
	static final String MODEL = "stand-in-model";
	/**
	 * Every property set in start, so stop can clear them all.
	 */
	static final String[] KEYS = { "llm.url", "llm.key", "llm.model", "tuling.url", "tuling.key", "vicuna.index.url" };
	static final AiServiceCall call = new AiServiceCall();
	static final Gson gson = new Gson();
	static final List<Process> stubs = new ArrayList<>();
	/**
	 * Held apart from stubs so withTheLlmStopped can kill this one process.
	 */
	static Process llm;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		llm = stub("LLM", "llm.url", "/v1/chat/completions");
		stub("Tuling", "tuling.url", "/openapi/api/v2");
		stub("VicunaIndex", "vicuna.index.url", "");
		System.setProperty("llm.key", "test-key");
		System.setProperty("llm.model", MODEL);
		System.setProperty("tuling.key", "test-key");
		// Runs after the properties are set, so the settings point at the stubs.
		ServiceGlobal.init();
		url = Services.publish(new KnowledgeService());
	}

	@AfterAll
	static void stop() {
		for (Process p : stubs) {
			p.destroy();
		}
		for (String k : KEYS) {
			System.clearProperty(k);
		}
		ServiceGlobal.init();
	}

	/** Starts stubs/name.java on a free port and points the setting at it (plus path). */
	static Process stub(String name, String setting, String path) throws Exception {
		int port;
		// Binding port 0 yields a free port number; the socket is closed so the child can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Runs the stub with this JVM's java launcher in source-file mode, from user.dir so the
		// relative stubs/ path resolves. The child's output goes to the test log.
		Process p = new ProcessBuilder(java, "stubs/" + name + ".java", String.valueOf(port))
				.directory(new File(System.getProperty("user.dir"))).inheritIO().start();
		stubs.add(p);
		// Polls every 200 ms for up to 60 s and fails early if the child has exited.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 500);
				break;
			} catch (Exception e) {
				if (!p.isAlive() || System.currentTimeMillis() > end) {
					throw new IllegalStateException("stand-in " + name + " did not start");
				}
				Thread.sleep(200);
			}
		}
		// The setting is written only once the port accepts connections.
		System.setProperty(setting, "http://127.0.0.1:" + port + path);
		return p;
	}

	static String ws(String op, Object... args) {
		return call.callWS(url, op, args)[0];
	}

	@Test
	@Order(1)
	void translate() {
		// The translate stub renders the Chinese in English and keeps TAG unchanged.
		assertEquals("hello world " + TAG, ws("translate", "你好世界 " + TAG));
	}

	@Test
	@Order(2)
	void gptCompletions() {
		String request = "{\"messages\":[{\"role\":\"user\",\"content\":\"ping " + TAG + "\"}]}";
		JsonObject result = JsonParser.parseString(ws("gptCompletions", request)).getAsJsonObject();
		assertEquals(MODEL, result.get("model").getAsString());
		JsonObject message = result.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message");
		assertEquals("assistant", message.get("role").getAsString());
		assertEquals("LLM stand-in (" + MODEL + ") answers: ping " + TAG, message.get("content").getAsString());
	}

	@Test
	@Order(3)
	void timeInference() {
		LocalDate before = LocalDate.now();
		// The relative day is resolved against today. The date is read before and after the call
		// so that a call crossing midnight still passes.
		String reply = ws("timeInference", "[{\"role\":\"user\",\"content\":\"明天下午三点开会\"}]");
		LocalDate after = LocalDate.now();
		@SuppressWarnings("unchecked")
		Map<String, String> result = gson.fromJson(reply, Map.class);
		assertEquals("success", result.get("status"));
		String data = result.get("data");
		// Expects the next day at 15:00:00 in yyyy-MM-dd HH:mm:ss form, from either date.
		assertTrue(data.equals(before.plusDays(1) + " 15:00:00") || data.equals(after.plusDays(1) + " 15:00:00"), data);
	}

	@Test
	@Order(4)
	void detectIntent() {
		// Surrounding spaces must not change the detected intent.
		assertEquals("esrgan", ws("detectIntent", " 图像增强 "));
		assertEquals("mmtracking", ws("detectIntent", "帮我追踪这个视频里的人"));
		assertEquals("text", ws("detectIntent", "今天天气怎么样"));
	}

	@Test
	@Order(5)
	void questionFallsThroughToTheLlm() {
		String question = "火星上的蓝色长颈鹿" + TAG + "叫什么名字";
		// A question no stored knowledge can answer, so the answer comes from the LLM stub, echoed
		// and wrapped in QuestionResult.
		assertEquals("<QuestionResult>LLM stand-in (" + MODEL + ") answers: " + question + "</QuestionResult>",
				ws("questionAnswer", question, TAG));
	}

	@Test
	@Order(6)
	void withTheLlmStopped() throws Exception {
		llm.destroy();
		// waitFor makes sure the process is gone before the next calls.
		llm.waitFor();
		String text = "再见 " + TAG;
		assertEquals(text, ws("translate", text));
		// Tuling is a channel unless the LLM type is "vicuna" (channels 2 and 8)
		if (!LLMConfig.LLM_TYPE.equals("vicuna")) {
			String question = TAG + "月亮";
			// The Tuling stub answers with the question reversed.
			assertEquals("<QuestionResult>Tuling stand-in to anonymous: " + new StringBuilder(question).reverse()
					+ "</QuestionResult>", ws("questionAnswer", question, TAG));
		}
	}
}
