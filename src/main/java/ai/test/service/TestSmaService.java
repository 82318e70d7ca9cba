/*
 * Builds a small XML monitoring message and sends it as the only parameter to the Msgs2Diag4Ops
 * web service, then prints the first element of the reply.
 */
package ai.test.service;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;

public class TestSmaService {

	public static void main(String[] args) {
		String url = AiServiceInfo.WSSmaUrl;
		String method = "Msgs2Diag4Ops";
		
		StringBuffer sb = new StringBuffer();
		// Parts are joined with tabs but no newlines, so the XML is sent as one line.
		sb.append("<?xml version = \"1.0\"?>");
		sb.append("\t<MonitorDatas>");
		sb.append("\t<Tuxedo>1</Tuxedo>");
		sb.append("\t<Weblogic>2</Weblogic>");
		sb.append("\t<Oracle>3</Oracle>");
		sb.append("\t</MonitorDatas>");
		
		Object[] params = { sb.toString() };
		
		AiServiceCall service = new AiServiceCall();
		String result = service.callWS(url, method, params)[0];
		
		System.out.println(result);
	}
	
}
