/*
 * Parses the message as XML through XmlUtil and returns the map's keys as a naturally sorted
 * TreeSet. Any exception during this is printed and yields null.
 */
package ai.bizs.sma.handlers;

import ai.utils.XmlUtil;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DefaultHandler implements SmaHandler{

	@Override
	public TreeSet<?> match(String smaMsg) {
		try {
	        System.out.println("xml is " + smaMsg);
	        Map<String,String> xmlMap = XmlUtil.readStringXmlOut(smaMsg);
	        Set<String> keys = xmlMap.keySet();
	        return  new TreeSet<String>(keys);
	    } catch (Exception e) {
	        System.out.println("xml字符串格式非法,解析失败！");
	        e.printStackTrace();
	    }
		return null;
	}
}
