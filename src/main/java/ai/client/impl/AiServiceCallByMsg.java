/*
 * Calls a SOAP web service by building the request as an XML string with WSReadSoap, posting it
 * through SendAndAnalysisWS and parsing the reply stream for methodName into a String[]. Like
 * callWSByApi, it first appends timestamp and random query parameters to the endpoint.
 */
package ai.client.impl;

import ai.client.utils.SendAndAnalysisWS;
import ai.client.utils.WSReadSoap;

import java.io.InputStreamReader;
import java.util.Date;
import java.util.Random;

/**
 * AI服务的调用端类
 * 	采用SOAP协议调用WS服务，以SOAP消息字符串的方式
 *  获取目标服务
 */
public class AiServiceCallByMsg {

	/**
	 * 调用AI服务
	 *
	 * @param endpoint
	 *            服务地址
	 * @param methodName
	 *            Service的方法名
	 * @param params
	 *            方法参数
	 * @return 解析后的返回值
	 */
	public static String[] callWSByMsg(String endpoint, String methodName,Object[] params) {
		String timestamp = "t=" + new Date().getTime();
		String random = "r=" + new Random().nextInt();
		
		// Adds ?t=...&r=... when the endpoint has no query yet, otherwise adds &t=...&r=...
		if (endpoint.indexOf("?") == -1) {
			endpoint += "?" + timestamp + "&" + random;
		} else {
			endpoint += "&" + timestamp + "&" + random;
		}
		
		// 生成要发送的SOAP消息xml字符串
		WSReadSoap readSoap = new WSReadSoap();
		String soapStr = readSoap.getImgSoap(methodName, params);
		
		// 发送SOAP消息xml字符串，以InputStreamReader的方式返回结果
		InputStreamReader in = SendAndAnalysisWS.sendSoap(endpoint, soapStr);

		// 解析返回的SOAP消息，返回结果
		String[] returnStr = SendAndAnalysisWS.getReturnSoap(in, methodName);

		return returnStr;
	}
	
}
