package ai.service;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.apache.commons.lang3.StringEscapeUtils;

@WebService
public class SandboxService {

	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	private Date start;
	private Date end;

	static {
		_DEBUG_1 = true;
	}

	UniService uservice = new UniService();

	@WebMethod
	public String uploadTyroidArticle(String lang, String keyword, String text) {
		String returnStr = null;
		returnStr = parseAndSaveKnowledge(keyword, text);
		return returnStr;
	}

	private String parseAndSaveKnowledge(String keyword, String text) {
		return null;
	}

	@WebMethod
	public String storeAllThyroidTree(List<String> keywords, List<String> lText) {
		System.out.println("+++");
		for (String text : lText) {
			List<Set<String>> lKeyword = analysisSource(keywords, text);
			storeTree(lKeyword, null);
		}
		return "222";
	}

	@WebMethod
	public String storeThyroidTree(List<String> keywords, String text) {
		List<Set<String>> lKeyword = analysisSource(keywords, text);

		// save the tree/graph into database
		storeTree(lKeyword, null);
		return "hello";
	}

	/**
	 * @param lkeyword
	 *            parameter for keyword list
	 * @param article
	 *            parameter for source
	 * @return List
	 */
	private List<Set<String>> analysisSource(List<String> lkeyword, String article) {

		// declare list variable
		List<Set<String>> list = new ArrayList<Set<String>>();

		// read the article text line by line
		try {
			InputStream in = new ByteArrayInputStream(article.getBytes());

			Reader reader = new InputStreamReader(in);
			BufferedReader r = new BufferedReader(reader);

			String line = null;

			// collect the keywords found in each line
			while ((line = r.readLine()) != null) {
				Set<String> set = new HashSet<String>();
				for (String keyword : lkeyword) {
					String key = keyword.split("_")[0];
					if (line.contains(key)) {
						set.add(keyword);
					}
				}

				// add to list if the line contains any keyword
				if (set.size() > 0) {
					list.add(set);
				}
			}
			return list;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	private int storeTree(List<Set<String>> lsk, List<TreeSet<String>> ltt) {
		// 感染/器官 单词之间会连线
		// 3种样例输入：
		// element_3 module_7
		// element1_11 element2_22
		// element1_22 element2_22 element3_33 module1_44 module2_55

		// define edge
		Set<String> edgeSet = new HashSet<String>();

		// loop over the keyword sets
		for (int i = 0; i < lsk.size(); i++) {

			// keywords of the current set
			List<String> list1 = new ArrayList<String>(lsk.get(i));

			// pair with each following set
			for (int j = i + 1; j < lsk.size(); j++) {
				List<String> list2 = new ArrayList<String>(lsk.get(j));

				// add first node with the set of node from second module
				for (String node1 : list1) {
					for (String node2 : list2) {
						if (!node1.equals(node2)) {
							edgeSet.add(node1 + "," + node2);
						}
					}
				}
			}
			// add edges between keywords of the same set
			for (int m = 0; m < list1.size(); m++) {
				for (int n = m + 1; n < list1.size(); n++) {
					edgeSet.add(list1.get(m) + "," + list1.get(n));
				}
			}

		}

		// save edge
		for (String str : edgeSet) {

			// get edge
			String[] strs = str.split(",");

			// log out
			System.out.println("(" + strs[0] + "," + strs[1] + ")" + " weight=" + 1);

			// save vertex
			String parent_uid = saveNode(strs[0]);
			String child_uid = saveNode(strs[1]);

			// save edge
			saveEdge(parent_uid, child_uid, 1);
		}

		return -1;
	}

	private String saveNode(String name) {
		// define parameters
		String alias = null;

		// split name into word and type
		String[] names = name.split("_");

		// store out parameters
		String[] strs = { names[0], "", "" };

		// set alias
		alias = "element".equals(names[1]) ? "thyroid" : "malady";

		String paramXML = getParams(alias, strs);

		return uservice.addVertex(alias, paramXML);

	}

	private String saveEdge(String parent_uid, String child_uid, int weight) {
		// define parameters
		String aspectName = "thyroid_relation";

		// edge parameters
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("parent_uid", parent_uid);
		map.put("child_uid", child_uid);
		map.put("child_weight", weight);
		map.put("direction", "<-");

		// call graph
		return uservice.addEdge(aspectName, splitJoin(map));
	}

	private String getParams(String tableName, String[] str) {
		// 字段名列表
		List<String> list = new ArrayList<String>();

		// 取字段
		String ret = uservice.getFieldName(tableName);

		// 存在
		if (!"".equals(ret)) {

			// 分割
			String[] split = ret.split("_");

			// 给参数列表赋值
			for (int i = 0; i < split.length; i++) {
				list.add(split[i]);
			}
		}

		// 存起来
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < str.length; i++) {
			map.put(list.get(i), str[i]);
		}
		return splitJoin(map);
	}

	private String splitJoin(Map<String, Object> map) {

		// define sbf
		StringBuffer sbf = new StringBuffer();
		sbf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sbf.append("<params>");

		// 遍历参数
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			sbf.append("<" + entry.getKey() + ">" + StringEscapeUtils.escapeXml10(String.valueOf(entry.getValue())) + "</" + entry.getKey() + ">");
		}
		sbf.append("</params>");
		return sbf.toString();
	}

}
