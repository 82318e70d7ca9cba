/*
 * Drives ControlService through the AiClient "learn" command, with its printed output captured,
 * and through a direct call. The tests check that starting the keyword pipeline twice reports
 * success both times, and that a pooled sentence then reaches shingle state 1. They also check
 * that stopping is reported, that a state transition by text moves a second sentence to state 5,
 * and that the matrix pipeline starts and stops. The service is published first and its URL is
 * stored in AiServiceInfo.WSCtlUrl, where the client reads it.
 */
package ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiClient;
import ai.client.AiServiceInfo;
import ai.dao.Conn;
import ai.dao.IConn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class ControlServiceTest {

	static String learn(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The output goes to a UTF-8 buffer; the finally block puts back the real System.out even
		// if main throws.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			String[] command = new String[args.length + 1];
			command[0] = "learn";
			System.arraycopy(args, 0, command, 1, args.length);
			AiClient.main(command);
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8").trim();
	}

	static String state(String text) throws Exception {
		try (IConn conn = new Conn("aipool");
				ResultSet rs = conn.createStatement().executeQuery("SELECT shingle_state FROM ai_pool_sentence WHERE sentence = '" + text + "'")) {
			// Null when no row holds the sentence.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The state of the sentence once it is the expected one, waiting at most ten seconds. */
	static String stateBecoming(String text, String expected) throws Exception {
		// Polls up to 100 times at 100 ms, about ten seconds, then returns the last state read, so
		// a failing assertEquals shows the actual value.
		for (int i = 0; i < 100 && !expected.equals(state(text)); i++) {
			Thread.sleep(100);
		}
		return state(text);
	}

	@Test
	void pipelinesStartOnceStopAndPoolStatesChange() throws Exception {
		AiServiceInfo.WSCtlUrl = Services.publish(new ControlService());
		// nanoTime makes the sentence unique; the second one is this text plus "b", so the LIKE in
		// cleanup removes both.
		String text = "c" + System.nanoTime() + "控制服务";
		try (IConn conn = new Conn("aipool")) {
			conn.executeUpdate("INSERT INTO ai_pool_sentence (sentence, dimension) VALUES ('" + text + "', 1), ('" + text + "b', 1)");
		}
		try {
			assertEquals("Successfully started", learn("startKeyword"));
			assertEquals("Successfully started", learn("startKeyword"));
			assertEquals("1", stateBecoming(text, "1"));
			assertEquals("Successfully stopped", learn("stopKeyword"));

			// Both map keys, "0" and "1", give 5, so the sentence ends at state 5 whichever of
			// those states it is in.
			new ControlService().startStateTransitionByText("sentence", "[\"" + text + "b\"]", "{\"0\":5,\"1\":5}");
			assertEquals("5", stateBecoming(text + "b", "5"));

			assertTrue(learn("startMatrix", "default").endsWith("Successfully started"));
			assertTrue(learn("stopMatrix").endsWith("Successfully stopped"));
		} finally {
			try (IConn conn = new Conn("aipool")) {
				conn.executeUpdate("DELETE FROM ai_pool_sentence WHERE sentence LIKE '" + text + "%'");
			}
			try (IConn conn = new Conn("aitmp")) {
				// Removes the shingle frequency rows whose shingle occurs inside the second
				// sentence.
				conn.executeUpdate("DELETE FROM ai_shingle_freq WHERE '" + text + "b' LIKE CONCAT('%', shingle, '%')");
			}
		}
	}
}
