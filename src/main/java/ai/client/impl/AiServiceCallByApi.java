/*
 * Sends one SOAP request per call and returns the parsed reply. It first appends a timestamp and a
 * random number to the endpoint's query string, so no two request URLs are the same. Then it takes
 * a body, connection and message from ReqAndResSoapMessage.getEnvelope and writes one method
 * element with a child for each argument. It posts the message, closes the connection and hands
 * the reply to ReqAndResSoapMessage.responseMessage.
 */
package ai.client.impl;

import ai.client.utils.ReqAndResSoapMessage;

import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * AI服务的调用端类 采用SOAP协议调用WS服务，SOAPConnection方式 获取目标服务
 */
public class AiServiceCallByApi {
	/**
	 * 调用AI服务
	 *
	 * @param endpoint
	 *            服务地址
	 * @param method
	 *            Service的方法名
	 * @param params
	 *            方法参数
	 * @return 解析后的返回值，出错时为null
	 */
	public static String[] callWSByApi(String endpoint, String method, Object[] params) {
		String[] returnStr = null;
		String timestamp = "t=" + new Date().getTime();
		String random = "r=" + new Random().nextInt();

		// An endpoint without '?' gets ?t=...&r=... appended; one that already has a query gets
		// &t=...&r=... instead.
		if (endpoint.indexOf("?") == -1) {
			endpoint += "?" + timestamp + "&" + random;
		} else {
			endpoint += "&" + timestamp + "&" + random;
		}

		try {
			List<Object> list = ReqAndResSoapMessage.getEnvelope();

			// getEnvelope's list must hold the body, connection and message at positions 0, 1 and
			// 2, or these casts fail.
			SOAPBody body = (SOAPBody) list.get(0);
			SOAPConnection connection = (SOAPConnection) list.get(1);
			SOAPMessage message = (SOAPMessage) list.get(2);


			SOAPElement element = body.addChildElement(method, "q0");
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					// Names come from the parameter position, and null parameters are skipped
					// without renumbering: {"a", null, "c"} produces arg0 and arg2 but no arg1.
					String arg = "arg" + i;
					if (params[i] != null) {
						if (params[i].getClass().isArray()) {
							// Any array must be a String[], since other array types throw
							// ClassCastException, which the catch below does not handle; each item
							// becomes a repeated element, so {"x","y"} at index 1 yields two arg1
							// elements.
							String[] array = (String[]) params[i];
							for (String item : array) {
								SOAPElement argElement = element.addChildElement(arg);
								argElement.addTextNode(item);
							}
						} else {
							SOAPElement argElement = element.addChildElement(arg);
							argElement.addTextNode(String.valueOf(params[i]));
						}
					}
				}
			}

			message.saveChanges();
			SOAPMessage reply = connection.call(message, endpoint);
			connection.close();

			returnStr = ReqAndResSoapMessage.responseMessage(reply);
		} catch (SOAPException e) {
			e.printStackTrace();
		}
		return returnStr;
	}

}
