package ai.client.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Sends a SOAP request written as text and reads the values of its reply.
 */
public class SendAndAnalysisWS {

	/**
	 * Posts the request; the reply, or the fault of a failed call, is returned as a reader, null
	 * when the service cannot be reached.
	 */
	public static InputStreamReader sendSoap(String endpoint, String soapXml) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(soapXml.getBytes(StandardCharsets.UTF_8));
			}
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return new InputStreamReader(in, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The text of each value in the response element of methodName; null when there is no reply or
	 * it is a fault.
	 */
	public static String[] getReturnSoap(InputStreamReader in, String methodName) {
		if (in == null) {
			return null;
		}
		try (InputStreamReader reader = in) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(reader));
			NodeList responses = doc.getElementsByTagNameNS("*", methodName + "Response");
			if (responses.getLength() == 0) {
				return null;
			}
			List<String> result = new ArrayList<String>();
			NodeList values = responses.item(0).getChildNodes();
			for (int i = 0; i < values.getLength(); i++) {
				if (values.item(i).getNodeType() == Node.ELEMENT_NODE) {
					result.add(values.item(i).getTextContent());
				}
			}
			return result.toArray(new String[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
