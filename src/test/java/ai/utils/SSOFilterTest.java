/*
 * Drives SSOFilter.doFilter with dynamic-proxy request and response objects and a chain that
 * records "pass", so each call reports passing or the redirect address. The request answers only
 * the URI, the token parameter and the context path /ai, so no cookie or session reaches the
 * filter. Tokens are made as an issuer would make them: a time in milliseconds, AES-encrypted with
 * the configured key and written as hex.
 */
package ai.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class SSOFilterTest {

	/** What the filter did with a request for uri: "pass" or the redirect's address. */
	static String filter(String uri, String token) throws Exception {
		// A request that both redirected and passed would show both, joined by a comma.
		List<String> result = new ArrayList<String>();
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(loader(HttpServletRequest.class),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getRequestURI": return uri;
					case "getParameter": return "token".equals(a[0]) ? token : null;
					case "getContextPath": return "/ai";
					default: return null;
					}
				});
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(loader(HttpServletResponse.class),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					// Only sendRedirect is recorded, and all other response calls are ignored.
					if (m.getName().equals("sendRedirect")) {
						result.add((String) a[0]);
					}
					return null;
				});
		FilterChain chain = (ServletRequest rq, ServletResponse rs) -> result.add("pass");
		new SSOFilter().doFilter(req, resp, chain);
		return String.join(",", result);
	}

	static ClassLoader loader(Class<?> type) {
		return type.getClassLoader();
	}

	/** The token an issuer sharing the key makes for the given time. */
	static String token(long millis) throws Exception {
		// ECB with PKCS5 padding, keyed by the UTF-8 bytes of sso.aes.key, so the key's byte
		// length must be an AES key size: 16, 24 or 32.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				new SecretKeySpec(ServiceInfoConfig.get("sso.aes.key").getBytes(StandardCharsets.UTF_8), "AES"));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(String.valueOf(millis).getBytes(StandardCharsets.UTF_8))) {
			// Each encrypted byte becomes two uppercase hex digits.
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	@Test
	void pagesNeedAFreshTokenOrCookie() throws Exception {
		assertEquals("/ai/images/404.jpg", filter("/ai/", null));
		assertEquals("pass", filter("/ai/", token(System.currentTimeMillis())));
		// A token one minute old is refused, so the filter accepts only tokens younger than that.
		assertEquals("/ai/images/404.jpg", filter("/ai/", token(System.currentTimeMillis() - 60000)));
		assertEquals("/ai/images/404.jpg", filter("/ai/index.jsp", "not-hex"));
		// A path parameter such as jsessionid does not let a page through without a token.
		assertEquals("/ai/images/404.jpg", filter("/ai/index.jsp;jsessionid=1", null));
		assertEquals("/ai/images/404.jpg", filter("/ai/;x=1", null));
		// UniService passes with no token at all.
		assertEquals("pass", filter("/ai/UniService", null));
	}
}
