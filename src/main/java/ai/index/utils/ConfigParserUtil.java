package ai.index.utils;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Reads configuration texts into their settings.
 */
public class ConfigParserUtil {

	/**
	 * The settings of the configuration text configName of the product, as
	 * &lt;Config product=".." name=".."&gt;&lt;Item name="key"&gt;value&lt;/Item&gt;...&lt;Section name=".."&gt;&lt;Item ..&gt;...&lt;/Section&gt;&lt;/Config&gt;,
	 * in text order (an attribute of a null product or name is left out).
	 * <ul>
	 * <li>A text that is XML (starting with '&lt;' and well-formed): one Item per element holding text
	 * and no element, named by the path of element names below the root ("a/b"), and one per
	 * attribute ("a/b@attr").</li>
	 * <li>Otherwise line by line: blank lines and comments (starting with '#', ';' or "//") are
	 * skipped; "[name]" or "*NAME" (Tuxedo) opens a Section; any other line is an Item: the key is the
	 * line up to the first '=', ':' or whitespace, the value the rest, trimmed, without one pair of
	 * enclosing double quotes.</li>
	 * </ul>
	 * A null text gives a Config without items.
	 */
	public static Document parser(String product, String configName, String configText) {
		Document doc = DocumentHelper.createDocument();
		Element config = doc.addElement("Config");
		if (product != null) {
			config.addAttribute("product", product);
		}
		if (configName != null) {
			config.addAttribute("name", configName);
		}
		if (configText == null) {
			return doc;
		}
		String text = configText.trim();
		if (text.startsWith("<")) {
			try {
				addXmlItems(config, DocumentHelper.parseText(text).getRootElement(), "");
				return doc;
			} catch (DocumentException e) {
				// not XML: read as lines
			}
		}
		Element parent = config;
		for (String line : text.split("\r?\n|\r")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#") || line.startsWith(";") || line.startsWith("//")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]") && line.length() > 2) {
				parent = config.addElement("Section").addAttribute("name", line.substring(1, line.length() - 1).trim());
				continue;
			}
			if (line.startsWith("*") && line.length() > 1 && line.substring(1).matches("\\S+")) {
				parent = config.addElement("Section").addAttribute("name", line.substring(1));
				continue;
			}
			int i = 0;
			while (i < line.length() && line.charAt(i) != '=' && line.charAt(i) != ':' && !Character.isWhitespace(line.charAt(i))) {
				i++;
			}
			String value = line.substring(i).trim();
			if (value.startsWith("=") || value.startsWith(":")) {
				value = value.substring(1).trim();
			}
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			parent.addElement("Item").addAttribute("name", line.substring(0, i)).setText(value);
		}
		return doc;
	}

	private static void addXmlItems(Element config, Element element, String path) {
		for (Attribute attribute : element.attributes()) {
			config.addElement("Item").addAttribute("name", path + "@" + attribute.getName()).setText(attribute.getValue());
		}
		List<Element> children = element.elements();
		if (children.isEmpty() && !path.isEmpty() && !element.getTextTrim().isEmpty()) {
			config.addElement("Item").addAttribute("name", path).setText(element.getTextTrim());
		}
		for (Element child : children) {
			addXmlItems(config, child, path.isEmpty() ? child.getName() : path + "/" + child.getName());
		}
	}
}
