/*
 * A servlet filter that lets a request through when a docs.auth cookie decodes to the admin user,
 * or when a token parameter decrypts to a recent timestamp. Otherwise it redirects to an image
 * under the context path. The cookie check runs first and covers only page-like URIs; the token
 * check runs only when the cookie check fails.
 */
package ai.utils;

import cn.ld.db.security.AESUtils;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSOFilter implements Filter {

	private static final int    ENCODE_XORMASK      = 90;
	private static final char   ENCODE_DELIMETER    = (char) 2;
	private static final char   ENCODE_CHAR_OFFSET1 = 'A';
	private static final char   ENCODE_CHAR_OFFSET2 = 'h';
	/**
	 * The first field decoded from the cookie must equal this value for authByCookie to pass.
	 */
	public static final String ADMIN = "admin";

	private static final boolean _APPROACH_DUMMY = false;

	@SuppressWarnings("resource")
	public void doFilter( ServletRequest req,
                          ServletResponse resp,
                          FilterChain chain)
			throws IOException, ServletException
	{
		if(authByCookie(req, resp)) {
			chain.doFilter(req, resp);
		}else if(authByToken(req, resp)){
			chain.doFilter(req, resp);
		}else {
			// The cast relies on an HTTP response; non-HTTP requests never reach this branch
			// because authByCookie returns true for them.
			HttpServletResponse response = (HttpServletResponse) resp;
			String path = ((HttpServletRequest)req).getContextPath();
			String	url = path + "/" + "images/404.jpg";
			response.sendRedirect(url);
		}
	}

	public boolean authByCookie(ServletRequest req,
                                ServletResponse resp)
			throws IOException, ServletException
	{
		boolean result = true;

		// Non-HTTP requests, URIs not ending in / or .jsp, and URIs containing 404.jsp all skip
		// the cookie check and keep result true.
		if ((req instanceof HttpServletRequest))
		{
			HttpServletRequest request = (HttpServletRequest)req;

			request.setCharacterEncoding("UTF-8");
			// path parameters (";jsessionid=...") do not change the page served
			String uri = request.getRequestURI().replaceAll(";[^/]*", "");

			if (((uri.endsWith("/")) || (uri.endsWith(".jsp"))) &&
					(uri.indexOf("404.jsp") == -1))
			{
				Cookie[] cookies = request.getCookies();
				String str = "";
				// If several cookies are named docs.auth, the last one wins. With none, str stays
				// empty and decodeCookie returns null, which fails the check.
				if (cookies != null) {
					for (int i = 0; i < cookies.length; i++) {
						if (cookies[i].getName().equals("docs.auth"))
						{
							try
							{
								str = URLDecoder.decode(cookies[i].getValue(), "UTF-8");
							} catch (Exception e)
							{
								result = false;
								e.printStackTrace();
							}
						}
					}
				}

				String[] ck = decodeCookie(str);

				if ((ck == null) || (!(ck[0].equals(ADMIN)))) {
					result = false;
				}
			}
		}
		return result;
	}

	private boolean authByToken(ServletRequest req,
								ServletResponse resp)
			throws IOException, ServletException
	{
		boolean result = false;
		try {
			String token = req.getParameter("token");
			if(token != null && !token.isEmpty()) {
				// The token is an AES-encrypted timestamp; it stays valid for SSO_DELAY_TIME after it
				byte[] parseHexStr2Byte2 = AESUtils.parseHexStr2Byte(token);
				String aesEcbDecodeToken = AESUtils.aesEcbDecode(parseHexStr2Byte2);
				// A token that is not valid hex, or decrypted text that is not a number, throws
				// and leaves result false.
				Long time = new Long(aesEcbDecodeToken) + AiGlobal.SSO_DELAY_TIME;
				if(System.currentTimeMillis() < time) {
					result = true;
				}
			}else {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Each pair of characters makes one byte: the first minus 'A' gives the low four bits, and the
	 * second minus 'h', shifted left four, gives the high bits. The result is XORed with
	 * ENCODE_XORMASK plus the byte index, because + binds tighter than ^. For example, the pair
	 * B,i at index 0 gives 1 | 16 = 17, and 17 ^ 90 = 75. An odd trailing character is ignored.
	 */
	private static String[] decodeCookie(String cookieVal)
	{
		if ((cookieVal != null) && (cookieVal.length() > 0))
		{
			char[] chars = cookieVal.toCharArray();

			byte[] bytes = new byte[chars.length / 2];

			int charIndex = 0;
			for (int i = 0; i < bytes.length; i++) {
				int value = chars[(charIndex++)] - ENCODE_CHAR_OFFSET1;

				value |= chars[(charIndex++)] - ENCODE_CHAR_OFFSET2 << 4;

				bytes[i] = ((byte)(value ^ ENCODE_XORMASK + i));
			}

			cookieVal = new String(bytes);

			// new String(bytes) uses the platform default charset. Without the delimiter, both
			// fields come back empty, and authByCookie rejects that.
			int pos = cookieVal.indexOf(ENCODE_DELIMETER);

			String username = pos < 0 ? "" : cookieVal.substring(0, pos);
			String password = pos < 0 ? "" : cookieVal.substring(pos + 1);

			return new String[] { username, password };
		}
		return null;
	}

	public void init(FilterConfig config) throws ServletException
	{
	}

	public void destroy()
	{
	}

}
