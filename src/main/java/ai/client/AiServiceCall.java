/*
 * Routes a remote call to the API, message or local implementation according to type; with type
 * fixed at 1, calls go through AiServiceCallByApi.
 */
package ai.client;

import ai.client.impl.AiServiceCallByApi;
import ai.client.impl.AiServiceCallByLocal;
import ai.client.impl.AiServiceCallByMsg;

/**
 * @descript 调用web service获取结果
 */
public class AiServiceCall {
	// 调用方式
	int type = 1;

	public String[] callWS(String urlOrClassName, String method, Object... args) {
		// 1:AiServiceCallByApi 2:AiServiceCallByMsg 3:AiServiceCallByLocal
		switch (type) {
		case 1:
			return AiServiceCallByApi.callWSByApi(urlOrClassName, method, args);
		case 2:
			return AiServiceCallByMsg.callWSByMsg(urlOrClassName, method, args);
		case 3:
			return AiServiceCallByLocal.callWSByLocal(urlOrClassName, method, args);
		// An unknown type returns a one-element array holding an error message instead of a
		// result.
		default:
			break;
		}
		// 默认
		return new String[] { "调用方式错误" };
	}

}
