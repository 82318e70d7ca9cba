package ai.client.utils;

/**
 * Writes the SOAP request of a service call as text.
 */
public class WSReadSoap {

	/**
	 * The envelope calling methodName with params as arg0, arg1, ...; the items of a String[]
	 * become repeated elements of the same name and a null parameter none.
	 */
	public String getImgSoap(String methodName, Object[] params) {
		StringBuilder soap = new StringBuilder();
		soap.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:q0=\"")
				.append(ReqAndResSoapMessage.NAMESPACE).append("\"><soapenv:Body><q0:").append(methodName).append(">");
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				if (params[i] == null) {
					continue;
				}
				Object[] items = params[i] instanceof String[] ? (String[]) params[i] : new Object[] { params[i] };
				for (Object item : items) {
					soap.append("<arg").append(i).append(">").append(escape(String.valueOf(item))).append("</arg")
							.append(i).append(">");
				}
			}
		}
		soap.append("</q0:").append(methodName).append("></soapenv:Body></soapenv:Envelope>");
		return soap.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
