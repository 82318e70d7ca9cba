/*
 * Runs AiClient.main with argument lists and compares what it prints. Bad or incomplete commands
 * must print the prompts. The clean and learn commands are sent to services published in-process,
 * whose addresses are put into AiServiceInfo first.
 */
package ai.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.service.Services;
import ai.service.UniService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.junit.jupiter.api.Test;

class AiClientTest {

	/** Stands in for ControlService here: records the category. */
	@WebService(targetNamespace = "http://service.ai/")
	public static class Control {
		/**
		 * Static, so the test can read what the last call received after the service has returned.
		 */
		static String category;

		@WebMethod
		public int startProcessingMatrix(String category) {
			Control.category = category;
			return 1;
		}
	}

	/**
	 * Sends System.out to a buffer while main runs and always puts it back. It returns the printed
	 * text with surrounding whitespace trimmed.
	 */
	static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			AiClient.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8").trim();
	}

	@Test
	void wrongOrMissingArgumentsPrintThePrompts() throws Exception {
		assertEquals(AiClient.COMMAND_PROMPT, run());
		assertEquals(AiClient.COMMAND_PROMPT_INVALID, run("bogus"));
		// init with an unknown target prints the plain prompt, and clean with an unknown target
		// prints the invalid prompt.
		assertEquals(AiClient.COMMAND_PROMPT, run("init", "rank"));
		assertEquals(AiClient.COMMAND_PROMPT_INVALID, run("clean", "everything"));
	}

	@Test
	void cleanCallsUniServiceAndLearnHandsOnTheCategory() throws Exception {
		// The client must point at the published service before clean is run.
		AiServiceInfo.GWSUniUrl = Services.publish(new UniService());
		assertEquals(AiClient.COMMAND_RESULT_SUCCESS, run("clean", "missed"));

		AiServiceInfo.WSCtlUrl = Services.publish(new Control());
		assertEquals("Successfully started", run("learn", "startMatrix", "default"));
		assertEquals("default", Control.category);
	}
}
