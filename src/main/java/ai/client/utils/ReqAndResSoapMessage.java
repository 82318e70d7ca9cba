package ai.client.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Builds the SOAP request of a service call and reads its reply.
 */
public class ReqAndResSoapMessage {

	public static final String NAMESPACE = "http://service.ai/";

	/**
	 * A new SOAP 1.1 message whose envelope declares the prefix q0 for the services' namespace.
	 * 
	 * @return [0] its body, [1] a connection to send it, [2] the message
	 */
	public static List<Object> getEnvelope() throws SOAPException {
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
		envelope.addNamespaceDeclaration("q0", NAMESPACE);
		List<Object> list = new ArrayList<Object>();
		list.add(envelope.getBody());
		list.add(SOAPConnectionFactory.newInstance().createConnection());
		list.add(message);
		return list;
	}

	/**
	 * The text of every child of the response element, one per returned value. A fault is thrown
	 * as a SOAPException.
	 */
	public static String[] responseMessage(SOAPMessage reply) throws SOAPException {
		SOAPBody body = reply.getSOAPBody();
		if (body.hasFault()) {
			throw new SOAPException(body.getFault().getFaultString());
		}
		List<String> result = new ArrayList<String>();
		Iterator<?> responses = body.getChildElements();
		while (responses.hasNext()) {
			Object response = responses.next();
			if (response instanceof SOAPElement) {
				Iterator<?> values = ((SOAPElement) response).getChildElements();
				while (values.hasNext()) {
					Object value = values.next();
					if (value instanceof SOAPElement) {
						result.add(((SOAPElement) value).getTextContent());
					}
				}
			}
		}
		return result.toArray(new String[0]);
	}
}
