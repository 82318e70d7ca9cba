/*
 * Publishes a small SOAP service on a free local port for the whole class and calls it through
 * AiServiceCall. The call is made in modes 1 and 2 over the URL and in mode 3 by class name, with
 * fault and unreachable cases expected to return null.
 */
package ai.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AiServiceCallTest {

	@WebService(targetNamespace = "http://service.ai/")
	public static class Echo {
		@WebMethod
		public String[] words(String text, String[] more) {
			return (text + " " + String.join(" ", more)).split(" ");
		}

		@WebMethod
		public int add(int a, int b) {
			if (a < 0) {
				throw new IllegalArgumentException("negative");
			}
			return a + b;
		}
	}

	static Endpoint endpoint;
	static String url;

	@BeforeAll
	static void publish() throws Exception {
		// Port 0 makes the system pick a free port. The socket is closed before publishing so that
		// the endpoint can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			url = "http://127.0.0.1:" + s.getLocalPort() + "/Echo";
		}
		endpoint = Endpoint.publish(url, new Echo());
	}

	@AfterAll
	static void stop() {
		endpoint.stop();
	}

	@Test
	void callsTheServiceBySoapMessageAndLocally() {
		AiServiceCall call = new AiServiceCall();
		for (int type : new int[] { 1, 2 }) {
			call.type = type;
			assertArrayEquals(new String[] { "5" }, call.callWS(url, "add", 2, 3));
			// The & and < in the values must come back unchanged after passing through the SOAP
			// message.
			assertArrayEquals(new String[] { "a", "b&", "<c>" }, call.callWS(url, "words", "a", new String[] { "b&", "<c>" }));
		}
		call.type = 3;
		// Mode 3 names the class rather than a URL and passes the numbers as strings.
		assertArrayEquals(new String[] { "5" }, call.callWS(Echo.class.getName(), "add", "2", "3"));
	}

	@Test
	void faultsAndUnreachableServicesGiveNull() {
		AiServiceCall call = new AiServiceCall();
		for (int type : new int[] { 1, 2 }) {
			call.type = type;
			// A negative first argument makes the service throw, and the fault turns into null.
			assertNull(call.callWS(url, "add", -1, 3));
			// Nothing listens on port 1, so the call fails and returns null.
			assertNull(call.callWS("http://127.0.0.1:1/Echo", "add", 2, 3));
		}
	}
}
