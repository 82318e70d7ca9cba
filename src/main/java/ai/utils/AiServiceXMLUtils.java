/*
 * Converts between XML strings and the program's data objects, and between XML strings and plain
 * string lists, using JDOM. On output, the root element is named after the data's type, or
 * "return" for a list. Each attribute or item becomes a child element whose text sits in a CDATA
 * section, written in compact format. Each parser reads only the direct children of the root
 * element and takes their trimmed text. Before parsing, every parser is configured to skip
 * external entities and DTDs.
 */
package ai.utils;

import ai.dao.AiData;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.vertex.node.NodeData;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

final public class AiServiceXMLUtils {
    private AiServiceXMLUtils() {}
    
    // Keeps the parser from resolving external entities and DTDs.
    private static void disableExternalEntities(SAXBuilder builder) {
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builder.setExpandEntities(false);
    }
    
    static public NodeData xml2NodeData(String xml) throws JDOMException, IOException {
        SAXBuilder reader = new SAXBuilder();
        // The builder is configured before build() so that these settings apply to the parse that
        // follows.
        disableExternalEntities(reader);
        NodeData result = new NodeData();
        Document doc = reader.build(new StringReader(xml));
        Element root = doc.getRootElement();
        // The root element's name becomes the node type. Each direct child becomes an attribute,
        // keyed by the child's name, whose value is the child's trimmed text stored as a String.
        // Only the text directly inside a child is read, so its own sub-elements are ignored.
        result.setType(root.getName());
        for (Object e : root.getChildren()) {
            Element element = (Element) e;
            result.set(element.getName(), element.getTextTrim());
        }
        return result;
    }
    
    public static String aiData2XML(AiData data) {
        Document doc = new Document();
        XMLOutputter out = new XMLOutputter(Format.getCompactFormat());
        // The type must be a legal XML element name, and so must every attribute key. A null value
        // makes toString throw NullPointerException.
        Element rootElement = new Element(data.getType());
        doc.setRootElement(rootElement);
        for (Map.Entry<String, Object> i : data.getAttributes().entrySet()) {
            Element e = new Element(i.getKey());
            // CDATA keeps characters such as < and & literal instead of escaping them. After a
            // round trip through xml2NodeData, each value comes back as a trimmed String.
            e.setContent(new CDATA(i.getValue().toString()));
            rootElement.addContent(e);
        }
        return out.outputString(doc);
    }
    
    static public EdgeData xml2EdgeData(String xml) throws JDOMException, IOException {
        SAXBuilder xmlParser = new SAXBuilder();
        disableExternalEntities(xmlParser);
        Document doc = xmlParser.build(new StringReader(xml));
        Element rootElement = doc.getRootElement();
        EdgeData result = new EdgeData();
        for(Object o: rootElement.getChildren()) {
            Element element = (Element) o;
            String text = element.getTextTrim();
            // Unlike xml2NodeData, this method ignores the root element's name. The uid, attribute
            // and weight fields go through Integer.parseInt, so text that is empty or not an
            // integer throws NumberFormatException. For example, " 42 " is trimmed to "42" and
            // sets parentId to 42. Any name not listed here is stored as a String.
            switch (element.getName()) {
                case "parent_uid":
                    result.setParentId(Integer.parseInt(text));
                    break;
                case "child_uid":
                    result.setChildId(Integer.parseInt(text));
                    break;
                case "direction":
                    result.setDirection(EdgeDirection.parseString(text));
                    break;
                case "parent_attribute":
                    result.set("parent_attribute", Integer.parseInt(text));
                    break;
                case "parent_weight":
                    result.set("parent_weight", Integer.parseInt(text));
                    break;
                case "child_attribute":
                    result.set("child_attribute", Integer.parseInt(text));
                    break;
                case "child_weight":
                    result.set("child_weight", Integer.parseInt(text));
                    break;
                default:
                    result.set(element.getName(), text);
                    break;
            }
        }
        return result;
    }
    
    public static String iterable2XML(Iterable<?> iter) {
        Document doc = new Document();
        XMLOutputter out = new XMLOutputter(Format.getCompactFormat());
        // Each item is written through its toString(), so a null item throws NullPointerException.
        Element rootElement = new Element("return");
        doc.setRootElement(rootElement);
        for (Object i : iter) {
            Element e = new Element("element");
            e.setContent(new CDATA(i.toString()));
            rootElement.addContent(e);
        }
        return out.outputString(doc);
    }
    
    public static List<String> xml2Iterable(String xmlStr) throws JDOMException, IOException {
        SAXBuilder reader = new SAXBuilder();
        disableExternalEntities(reader);
        List<String> buffer = new LinkedList<String>();
        Document doc = reader.build(new StringReader(xmlStr));
        Element root = doc.getRootElement();
        // The children's names are not checked. Their texts are collected in document order, so
        // this reverses iterable2XML, except that leading and trailing whitespace in each item is
        // lost.
        for (Object e : root.getChildren()) {
            Element element = (Element) e;
            buffer.add(element.getTextTrim());
        }
        return buffer;
    }
    
    static public Map<String, Object> xml2Map(String xml) throws JDOMException, IOException {
        // The result is the attribute map of the parsed node. The root element's name is dropped,
        // and every value is a String.
        return xml2NodeData(xml).getAttributes();
    }
}
