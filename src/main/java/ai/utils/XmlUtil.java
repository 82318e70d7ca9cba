package ai.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * XmlUtil
 * <p>
 * dom4j helpers for the XML messages of the SMA and knowledge services.
 * </p>
 */
public class XmlUtil {

	/** Parses the text into a dom4j Document; text that is not XML throws IllegalArgumentException. */
	public static Document xml2Doc(String xml) {
		try {
			return DocumentHelper.parseText(xml);
		} catch (DocumentException e) {
			throw new IllegalArgumentException("Not an XML string: " + e.getMessage(), e);
		}
	}

	/**
	 * 读取根元素下各子元素：元素名 -> 文本，按文档顺序；同名元素取最后一个。
	 * e.g. "&lt;M&gt;&lt;Tuxedo&gt;1&lt;/Tuxedo&gt;&lt;Oracle&gt;3&lt;/Oracle&gt;&lt;/M&gt;" gives {Tuxedo=1, Oracle=3}.
	 * Text that is not XML throws IllegalArgumentException.
	 */
	public static Map<String, String> readStringXmlOut(String xml) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		List<Element> elements = xml2Doc(xml).getRootElement().elements();
		for (Element e : elements) {
			result.put(e.getName(), e.getText());
		}
		return result;
	}

	/**
	 * 生成 &lt;root&gt;&lt;key&gt;&lt;name&gt;value&lt;/name&gt;...&lt;/key&gt;...&lt;/root&gt;。
	 * Each value is element text, so a value that is itself XML is escaped, not nested.
	 */
	public static String map2Xml(String root, Map<String, Map<String, String>> map) {
		Document doc = DocumentHelper.createDocument();
		Element rootElt = doc.addElement(root);
		for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
			Element group = rootElt.addElement(entry.getKey());
			for (Map.Entry<String, String> item : entry.getValue().entrySet()) {
				group.addElement(item.getKey()).setText(item.getValue() == null ? "" : item.getValue());
			}
		}
		return doc.asXML();
	}
}
