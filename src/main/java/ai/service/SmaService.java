/*
 * Exposes a JAX-WS web service that diagnoses product logs and configuration, and maintains a
 * catalogue of commands, arguments and their combinations. The diagnosis methods parse request XML
 * into product-keyed text, run it through filter, parser or tree-search utilities, and return the
 * results as XML or JSON. Msgs2Diag4Ops uses a compile-time flag to choose between a fixed sample
 * answer and a keyword search over ranked cluster trees read from a directory. The catalogue
 * methods wrap calls on Command, Argument, CommandNode, UniEdge and related objects, and turn
 * their boolean or integer outcomes into fixed Chinese status messages. Additions first store a
 * row and then register it in the unique index node tree or edge set.
 */
package ai.service;

import ai.aspect.impl.CommandLine;
import ai.bizs.sma.entity.ElementCounter;
import ai.bizs.sma.entity.ErrorCounter;
import ai.bizs.sma.handlers.DefaultHandler;
import ai.bizs.sma.handlers.ErrorHandler;
import ai.bizs.sma.handlers.SettingHandler;
import ai.bizs.sma.handlers.SmaHandler;
import ai.cure.dao.RuleDao;
import ai.cure.dao.RuleIndexDao;
import ai.cure.pojo.Index;
import ai.cure.pojo.RuleBean;
import ai.cure.pojo.RuleDict;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.edge.BaseEdge;
import ai.edge.impl.EdgeData;
import ai.exception.FieldException;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.index.unindex.impl.UniEdge;
import ai.index.utils.ConfigParserUtil;
import ai.index.utils.LogFilterUtil;
import ai.mapping.bitmap.BaseBitmap;
import ai.mapping.bitmap.impl.BitGroup;
import ai.mr.utils.SearchStrUtil;
import ai.simulate.search.InputProximityMatcher;
import ai.simulate.search.InputProximityMatchers;
import ai.simulate.search.PRTreeSearch;
import ai.simulate.search.TreeSearch;
import ai.simulate.search.TreeSearchResult;
import ai.ui.CmdAndArgs;
import ai.ui.CommandLineUI;
import ai.ui.CommandNodeUI;
import ai.utils.AiGlobal;
import ai.utils.JsonTool;
import ai.utils.StringUtils;
import ai.utils.TreeXmlUtil;
import ai.utils.XmlUtil;
import ai.vertex.BaseVertex;
import ai.vertex.hybrid.impl.Operation;
import ai.vertex.node.impl.Argument;
import ai.vertex.node.impl.Command;
import ai.vertex.node.impl.CommandNode;

import com.google.gson.Gson;

import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Per-instance state is only the Gson and the start/end timing fields, and start/end are written
 * only while _DEBUG_2 is set.
 */
@WebService
public class SmaService {
	
	/**
	 * The static block turns _DEBUG_1 on, so the milestone and keyword-count messages print.
	 * _DEBUG_2 stays false, so the search timing in aiOpsDiagHandler is not printed.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	/**
	 * Set around the tree search only when _DEBUG_2 is true.
	 */
	private Date start;
	private Date end;
	/**
	 * Because this constant is false, Msgs2Diag4Ops routes every request to aiOpsDiagHandler.
	 */
	private static final boolean _APPROACH_DUMMY = false;
	private static String _CATEGORY = null;
	
	static {
		_DEBUG_1 = true;
		// The category handed to the cluster rank reader is fixed at class load as the fourth
		// entry of AiGlobal._CATEGORIES.
		_CATEGORY = AiGlobal._CATEGORIES[3];
	}
	
	/**
	 * Shared by the rule-listing methods to turn DAO lists into JSON.
	 */
	private Gson gson = new Gson();
	
	/**
	 * Expects a root whose children each carry a product attribute and whose grandchildren hold
	 * one configuration item each. Each grandchild's text is parsed by ConfigParserUtil for that
	 * product and stored as XML text under child name, then grandchild name. For example, <r><db
	 * product="x"><a>t</a></db></r> gives {db:{a:parsedXml}}. A later child with the same name
	 * replaces the earlier entry, because put installs a fresh inner map.
	 */
	@WebMethod
	public String diagConfig4Ops(String configXml) {
		Document doc = XmlUtil.xml2Doc(configXml);
		Element rootElt = doc.getRootElement();
		@SuppressWarnings("unchecked")
		List<Element> elements = rootElt.elements();
		
		Map<String, Map<String, String>> result = new HashMap<String, Map<String,String>>();
		for (Element ele : elements) {
			@SuppressWarnings("unchecked")
			List<Element> eleList = ele.elements();
			String res = ele.getName();
			// In dom4j this is null when the attribute is absent, and it is passed to the parser
			// unchanged.
			String product = ele.attributeValue("product");
			result.put(res, new HashMap<String, String>());
			
			for(Element e : eleList) {
				Document xmlDoc = ConfigParserUtil.parser(product,e.getName(),e.getText());
				
				result.get(res).put(e.getName(), xmlDoc.asXML());
			}
		}
		
		// The two-level map becomes XML under a DiagResult root.
		return XmlUtil.map2Xml("DiagResult",result);

	}
	
	@WebMethod
	public String Msgs2Diag4Ops(String productXml) {
		String result = "";
		
		if(_APPROACH_DUMMY) {
			result = dummyDiagHandler(productXml);
		} else {
			result = aiOpsDiagHandler(productXml);
		}
		
		return result;
	}
	
	/**
	 * Filters each product's log on its own, not concatenated as in aiOpsDiagHandler. It returns
	 * JSON keyed by product, whose values are the filter's map of keys to lists of longs.
	 */
	@WebMethod
	public String getDataTimeline(String productXml) {
		Map<String,String> dataMap = XmlUtil.readStringXmlOut(productXml);
		Map<String, Map<String, List<Long>>> timeDataMap = new HashMap<String,Map<String, List<Long>>>();
		for (Map.Entry<String, String> entry : dataMap.entrySet()) {
			String product = entry.getKey();
			String log = entry.getValue();
			Map<String,List<Long>> map = LogFilterUtil.logFilter(log);

			timeDataMap.put(product, map);
		}
		
		if(_DEBUG_1) {
			System.out.println("[Landing]---Milestone---Log filter finished!");
		}
		
		Gson gson = new Gson();
		String json = gson.toJson(timeDataMap); // 转换成 JSON 字符串
		return json;
	}
		
	/**
	 * Ignores the request content and answers from two hard-coded sets of three node ids. For each
	 * id, the sub-node table name, minus its ai_node_ prefix, maps to the node description. The
	 * two maps become result-1 and result-2 under DiagResult. Ids whose table names coincide
	 * overwrite each other within a set.
	 */
	private String dummyDiagHandler(String productXml) {
		System.out.println("[Debug] <" + new Date() + "> SmaService received a xml request.");

		Map<String, String> xmlMap1 = new HashMap<String,String>();

		int[] nodeIds1 = {1077367,137863,170396};
		for(int nid : nodeIds1) {
			xmlMap1.put(BaseVertex.getSubNodeTable(nid).replace("ai_node_",""),BaseVertex.getNodeDesc(nid));
		}

		Map<String, String> xmlMap2 = new HashMap<String,String>();

		int nodeIds2[] = {963273,169252,164170};
		for(int nid : nodeIds2) {
			xmlMap2.put(BaseVertex.getSubNodeTable(nid).replace("ai_node_",""),BaseVertex.getNodeDesc(nid));
		}
		Map<String, Map<String, String>> resultMap = new HashMap<String,Map<String,String>>();
		resultMap.put("result-1", xmlMap1);
		resultMap.put("result-2", xmlMap2);

		return XmlUtil.map2Xml("DiagResult",resultMap);
	}
	
	/**
	 * Turns the submitted logs into keywords and searches the ranked clusters for matching trees.
	 * @param productXml
	 * @return
	 */
	public String aiOpsDiagHandler(String productXml) {
		
		System.out.println("[Debug] <" + new Date() + "> SmaService received a xml request.");

		// The product logs are joined with no separator, so the last line of one product runs into
		// the first line of the next.
		Map<String,String> map = XmlUtil.readStringXmlOut(productXml);
		StringBuilder totalLog = new StringBuilder();
		for(String log : map.values()) {
			totalLog.append(log);
		}
		
		// When the filter returns a map, only its keys are split into short phrases. When it
		// returns null, the whole joined text is split instead. The HashSet drops duplicate
		// phrases.
		Map<String, List<Long>> logMap = LogFilterUtil.logFilter(totalLog.toString());
		Set<String> set = new HashSet<String>();
		if(logMap!=null) {
			for (String key : logMap.keySet()) {
				set.addAll(SearchStrUtil.toShortPhrase(key));
			}
		} else {
			set.addAll(SearchStrUtil.toShortPhrase(totalLog.toString()));
		}
		
		if(_DEBUG_1) {
			System.out.println("[Landing]---Milestone---Log filter finished!");
		}
		
		// Each phrase is reduced by toPureText with argument 3. Phrases that reduce to the same
		// text all stay, because the target is a list.
		List<String> keywords = new ArrayList<String>();
		for(String word : set) {
			keywords.add(SearchStrUtil.toPureText(word, 3));
		}

		List<Tree<Integer,EdgeData>> resultClusters = new ArrayList<Tree<Integer,EdgeData>>();
		if(_DEBUG_1) {
			System.out.println(String.format("[DEBUG-1] About to process %d lines of logs",keywords.size()));
		}
		Map<Integer,Double> result = new HashMap<Integer, Double>();
		// Try-with-resources closes the rank reader even when the search fails. An IOException is
		// only printed, so the caller still gets XML, built from whatever trees were collected
		// before the failure.
		try(FileDirectoryClusterRankReader dao = new FileDirectoryClusterRankReader(Paths.get(AiGlobal.CLUSTER_RANK_FILE_DIR),_CATEGORY)) {
			 // The matcher is built for strings with parameter 3 and an empty map, and
			 // PRTreeSearch combines it with the rank reader.
			 InputProximityMatcher<? super String> matcher = InputProximityMatchers.getProximityMatcher(String.class, 3,new HashMap<String, String>());
			 TreeSearch<String, Integer, Double> search = new PRTreeSearch<>(matcher, dao);
			if(_DEBUG_2) {
				 start = new Date();
			}
			// The keywords are searched with a second argument of 10. Only each result's tree is
			// kept and any other result data is dropped.
			for(TreeSearchResult t : search.searchTree(keywords, 10)) {
				resultClusters.add(t.getTree());
			}
			if(_DEBUG_2) {
				end = new Date();
				System.out.println("[DEBUG-2]Took(ms): " + (end.getTime() - start.getTime()));
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(_DEBUG_1) {
			System.out.println("[DEBUG-1] <" + new Date() + "> The Result Xml: " + result);
		}
		// With no trees found, the XML holds just the SmaResult root produced for an empty list.
		return TreeXmlUtil.tree2Xml("SmaResult", resultClusters);
	}

	/**
	 * 获取通知
	 * @param productXml
	 * @return
	 */
	private String defaultHandle(String productXml) {
		// Returns null when the handler yields null. Otherwise the TreeSet's sorted strings are
		// joined with commas into a message asking to keep monitoring.
		String returnStr = null;
		SmaHandler smaHandler = new DefaultHandler();
		// The cast requires DefaultHandler.match to return a TreeSet of strings at run time, or a
		// ClassCastException is thrown.
		TreeSet<String> result = (TreeSet<String>) smaHandler.match(productXml);
		if(null != result) {
			returnStr = String.format("收到了如下报文:%s;请继续监控观察!",StringUtils.join(result, ","));
		}
		return returnStr;
	}

	/**
	 * 获取错误号
	 * @param productXml
	 * @return
	 */
	private String errorHandle(String productXml) {
		String returnStr = null;
		ErrorCounter errCnt = null;
		SmaHandler smaHandler = new ErrorHandler();
		TreeSet<ErrorCounter> result = (TreeSet<ErrorCounter>) smaHandler.match(productXml);
		printTree(result);
		if(null != result) {
			// Each pass overwrites returnStr, so after the loop it describes the last error
			// counter in the set's ordering. The final message wraps that text with the set's
			// size.
			for (Iterator<ErrorCounter> iterErrCnt = result.iterator(); iterErrCnt.hasNext();) {
				errCnt = iterErrCnt.next();
				returnStr = String.format("错误号:%s,权重:%d", errCnt.getErrorId(),errCnt.getErrCnt());
			}
			returnStr = String.format("关联到%d条错误号{%s}", result.size(),returnStr);
			return returnStr;
		}
		return returnStr;
	}

	/**
	 * 获取配置参数
	 * @param productXml
	 * @return
	 */
	private String settingHandle(String productXml) {
		// Starts empty rather than null, so the loop below can append to it.
		String returnStr = "";
		ElementCounter eleCnt = null;
		SmaHandler smaHandler = new SettingHandler();
		// Wall-clock time of the match alone is printed in milliseconds.
		long tic = System.currentTimeMillis();
		TreeSet<ElementCounter> result = (TreeSet<ElementCounter>) smaHandler.match(productXml);
		long toc = System.currentTimeMillis();
		System.out.println("Total Execute Time: " + (toc - tic) + "ms");
		printTree(result);
		if(null != result) {
			// Unlike errorHandle, the entries are concatenated with no separator. Two elements
			// a(2) and b(1) give "元素:a,权重:2元素:b,权重:1" before the count wrapper.
			for (Iterator<ElementCounter> iterEleCnt = result.iterator(); iterEleCnt.hasNext();) {
				eleCnt = iterEleCnt.next();
				returnStr = returnStr + String.format("元素:%s,权重:%d", eleCnt.getElement().getName(),eleCnt.getRefCnt());
			}
			returnStr = String.format("关联到%d个配置元素{%s}", result.size(),returnStr);
			return returnStr;
		}
		return returnStr;
	}
	
	/**
	 * Prints each element's toString, indented by a tab, between begin and end banner lines.
	 */
	private void printTree(TreeSet<?> bizTreeSet) {
		Iterator<?> iterEleCnt = bizTreeSet.iterator();
		System.out.println("==============-" + "TreeSet Details Begin" + "=========");
		while (iterEleCnt.hasNext()) {
			System.out.println("\t" + iterEleCnt.next().toString());
		}
		System.out.println("==============-" + "TreeSet Details End" + "===========");
	}

	/**
	 * 获取所有的规则比较类型
	 */
	@WebMethod
	public String getRuleComparer() {
		// Each rule listing method loads its list through a new DAO and serialises it with the
		// shared Gson.
		List<RuleDict> result = new RuleDao().getRuleComparer();
		String json = gson.toJson(result); // 转换成 JSON 字符串
		return json;
	}
	
	/**
	 * 获取所有的预定义函数单位
	 */
	@WebMethod
	public String getRuleUnit() {
		List<RuleDict> result = new RuleDao().getRuleUnit();
		String json = gson.toJson(result); // 转换成 JSON 字符串
		return json;
	}
	
	/**
	 * 获取已有所有的非结构化规则目录，用于规则编辑
	 */
	@WebMethod
	public String getAllRuleIndex() {
		List<Index> result = new RuleIndexDao().getAllRuleIndex();
		String json = gson.toJson(result); // 转换成 JSON 字符串
		return json;
	}
	
	/**
	 * 获取已有所有的规则（非结构化规则、和结构化规则），且带出了目录
	 */
	@WebMethod
	public String getAllRules() {
		List<RuleBean> result = new RuleDao().getAllRules();
		String json = gson.toJson(result); // 转换成 JSON 字符串
		return json;
	}
	
	@WebMethod
	public String findCommentsByList(String key){
		String returnStr = null;
		CommandLineUI cmdLineDao = new CommandLineUI();
		CmdAndArgs cmdAndArgs = cmdLineDao.getCommentsByGivenKey(key);
		if(cmdAndArgs!=null) {
			Gson gson = new Gson();
			returnStr = gson.toJson(cmdAndArgs);
			return returnStr;
		}
		return returnStr;
	}
	
	/**
	 * get all CMD Name
	 * @return
	 */
	@WebMethod
	public String getAllCmd() {
		String returnStr = null;
		// Edge names are formatted with list2json, whereas getArgument and getCommand use
		// list2str.
		List<String> edgeList = UniEdge.getAllEdge();
		returnStr = JsonTool.list2json(edgeList);
		return returnStr;
	}
	
	@WebMethod
	public String getArgument() {
		String returnStr = null;
		List<String> argList = Argument.getAllArgument();
		returnStr = JsonTool.list2str(argList);
		return returnStr;
	}
	
	@WebMethod
	public String getCommand() {
		String returnStr = null;
		List<String> cmdList = Command.getAllCommand();
		returnStr = JsonTool.list2str(cmdList);
		return returnStr;
	}
	
	@WebMethod
	public String getCommandIdByName(String name) {
		String returnStr = null;
		// Passes through whatever Command returns for the name, including null.
		returnStr = Command.getCommandIdByName(name);
		return returnStr;
	}
	
	@WebMethod
	public String updateArg(String argName, String argDes, String argPar) {
		String returnStr = null;
		Argument arg = new Argument();
		// The success or failure message depends only on the boolean from Argument.updateArg.
		boolean flag = arg.updateArg(argName,argDes, argPar);
		if( flag) {
			returnStr = " 修改成功！";
		} else {
			returnStr = " 修改失败！";
		}
		return returnStr;
	}
	
	@WebMethod
	public String updateCommand(String cmdName, String cmdDes) {
		String returnStr = null;
		Command cmd = new Command();
		// Commands are updated through Command.updateArg with a name and a description.
		boolean flag = cmd.updateArg(cmdName, cmdDes);
		if( flag) {
			returnStr = " 修改成功！";
		} else {
			returnStr = " 修改失败！";
		}
		return returnStr;
	}
	
	@WebMethod
	public String checkArg(String argName){
		String returnStr = null;
		Argument arg = new Argument();
		boolean flag = arg.checkArgExist(argName);
		if (flag) {
			String argDes = arg.getArgDesByName(argName);
			String argPar = arg.getArgParByName(argName);
			// Builds a parenthesised object literal with single quotes. Both stored values go
			// through StringUtils.escapeScript before being embedded. When the argument is absent,
			// both fields are empty.
			returnStr = "({'tips':'参数已存在，可以修改或删除','argDes':'" + StringUtils.escapeScript(argDes)
					+ "','argPar':'" + StringUtils.escapeScript(argPar) + "'})";
		} else {
			returnStr = "({'tips':'参数不存在，可以创建','argDes':'','argPar':''})";
		}
		return returnStr;
	}
	
	@WebMethod
	public String checkCmd(String cmdName){
		String returnStr = null;
		Command cmd = new Command();
		// Command existence is checked through Command.checkArgExist.
		boolean flag = cmd.checkArgExist(cmdName);
		if (flag) {
			String cmdDes = cmd.getCmdDesByName(cmdName);
			returnStr = "({'tips':'命令已存在，可以修改或删除','cmdDes':'" + StringUtils.escapeScript(cmdDes) + "'})";
		} else {
			returnStr = "({'tips':'命令不存在，可以创建','cmdDes':''})";
		}
		return returnStr;
	}
	
	@WebMethod
	public String deleteArg(String argName){
		String returnStr = null;
		Argument arg = new Argument();
		// Returns the success message only when delArg reports true. deleteCommand follows the
		// same pattern with delCmd.
		boolean flag = arg.delArg(argName);
		if(flag) {
			returnStr = " 删除成功！ ";
		} else {
			returnStr = " 删除失败！";
		}
		return returnStr;
	}
	
	@WebMethod
	public String deleteCommand(String cmdName){
		String returnStr = null;
		Command cmd = new Command();
		boolean flag = cmd.delCmd(cmdName);
		if(flag) {
			returnStr = " 删除成功！ ";
		} else {
			returnStr = " 删除失败！";
		}
		return returnStr;
	}
	
	@WebMethod
	public String addCommandInfo(String name, String desc) {
		String returnStr = null;
		// The connection is opened before the existence check, and each branch closes it.
		IConn conn = new Conn();
		Command command = new Command(name,desc);
		// True means a command with this name is already stored, and nothing is written.
		boolean check = command.checkSaveToLocal(name);
		if (!check) {
			int save = command.saveToLocal(conn);
			if (conn != null) {
				conn.close();
				conn = null;
			}
			// A positive save result is passed as the first constructor argument of the rebuilt
			// Command added to the index tree, so the tree and the table carry the same value. A
			// zero or negative result reports failure without touching the tree.
			if(save>0) {
				// 保存到唯一索引节点树
				command = new Command(save,name,desc);
				CommandNode uninode = new CommandNode();
				boolean add = uninode.addNewNode(command);
				if(add) {
					returnStr = " 添加成功！";
				} else {
					returnStr = " 添加失败！";
				}
			}else{
				returnStr = " 添加失败！";
			}
		}else{
			conn.close();
			returnStr = " 已经存在！";
		}
		return returnStr;
	}
	
	@WebMethod
	public String addArgumentInfo(String name, String desc, String parameter) {
		String returnStr = null;
		Argument argument = new Argument(name, desc, parameter);
		boolean checkAdd = argument.checkSaveToLocal(name);
		// 添加到数据库
		if (!checkAdd) {
			// Here the connection is opened only after the existence check passes.
			IConn conn = new Conn();
			int saveResult = argument.saveToLocal(conn);
			if (conn != null) {
				conn.close();
				conn = null;
			}
			// 添加到文件索引
			if (saveResult > 0) {
				// 保存到唯一索引节点树
				argument = new Argument(saveResult, name, desc, parameter);
				CommandNode uninode = new CommandNode();
				boolean add = uninode.addNewNode(argument);
				if (add) {
					returnStr = " 添加成功！";
				} else {
					returnStr = " 添加失败！";
				}
			} else {
				returnStr = " 添加失败！";
			}
		} else {
			returnStr = " 已经存在！";
		}

		return returnStr;
	}
	
	@WebMethod
	public String addOpCmd(String cmdName, String argName, String desc) {
		String returnStr = null;
		// 构造命令行的父节点
		Command command = new Command(cmdName);
		CommandNode uninode = new CommandNode();
		// Both endpoint uids are looked up by name in the index tree before the edge is built, so
		// the command and argument must already be registered there.
		int parentUid = uninode.getUidByName(cmdName);
		command.setUid(parentUid);
		BaseVertex parent = command;

		// 构造命令行的子节点
		Argument argument = new Argument(argName);
		int childUid = uninode.getUidByName(argName);
		argument.setUid(childUid);
		BaseVertex child = argument;

		// 构造边
		String direction = "<-";
		CommandLine commandLine = new CommandLine(parent, child, direction, desc);
		boolean check = commandLine.checkInsertToLocal();
		int save = -1;
		if (!check) {
			IConn conn = new Conn();
			try {
				save = commandLine.saveToLocal(conn);
				if (conn != null) {
					conn.close();
					conn = null;
				}
				if (save > 0) {
					// 保存到UniEdge
					BaseEdge baseEdge = commandLine;
					UniEdge uniedge = new UniEdge();
					// The stored edge is also added to UniEdge, and only a positive return counts
					// as success.
					int addToUniEdge = uniedge.addEdge(baseEdge);
					if (addToUniEdge > 0) {
						returnStr = " 添加成功！";
					} else {
						returnStr = " 添加失败！";
					}
				} else {
					returnStr = " 添加失败！";
				}
			} catch (FieldException e) {
				// On FieldException, returnStr is still null, so the caller receives null.
				e.printStackTrace();
			}
		} else {
			returnStr = " 已经存在！";
		}
		return returnStr;
	}
	
	@WebMethod
	public String getAllCmdAndArgs() {
		String returnStr = null;
		CommandNodeUI uninode = new CommandNodeUI();
		List<CmdAndArgs> cmds = uninode.getAllContent();
		returnStr = JsonTool.list2json(cmds);
		return returnStr;
	}
	
	@WebMethod
	public String getCmdAndArgs() {
		String returnStr = null;
		CommandLineUI commandLineDao = new CommandLineUI();
		List<CmdAndArgs> cmds = commandLineDao.getAllCmdAndArgs();
		returnStr = JsonTool.list2json(cmds);
		return returnStr;
	}

	@WebMethod
	public String mergeOpCmd(String[] name) {
		String returnStr = null;
		// 构造超边
		List<CommandLine> line_list = new ArrayList<CommandLine>();
		UniEdge uniedge = new UniEdge();

		// 创建位组
		int dimension = name.length;
		BaseBitmap bitmap;
		BitGroup bitGroup = new BitGroup();
		int group_id = -1;
		for (int i = 0; i < name.length; i++) {
			String merge_cmd_name = name[i];
			int eid = uniedge.getEidByName(merge_cmd_name);
			bitmap = new BaseBitmap(dimension, i + 1, eid);
			// The loop stops at the first non-positive group id, which leaves group_id at or below
			// zero and leads to the failure message. An empty array skips the loop and fails the
			// same way, since group_id stays -1.
			group_id = bitGroup.addNode(bitmap);
			// 保存位组
			if (group_id > 0) {
				// 构造超边
				int edge_id = uniedge.getEdgeSubId(merge_cmd_name);
				CommandLine command_line = new CommandLine(edge_id);
				line_list.add(command_line);
			} else {
				break;
			}
		}

		// 添加超边
		Operation operation = new Operation();
		if (group_id > 0) {
			try {
				// Result 1 means the hyperedge was stored, 0 that the commands cannot be merged,
				// and 2 that it already exists. Any other value is a failure. Every outcome other
				// than 1 deletes the bit group again.
				int add_result = operation.saveToLocal(line_list);
				// 如果添加超边不成功，需要回滚位组删除到的
				if (add_result == 0) {
					returnStr = " 选择的命令不能合并! ";
					BitGroup.deleteToLocal(group_id);
				} else if (add_result == 1) {
					// 添加节点
					int node_id = operation.getMaxHybridNodeId();
					operation = new Operation(node_id);
					CommandNode uninode = new CommandNode();
					boolean add_unindex = uninode.addNewNode(operation);
					if (add_unindex) {
						returnStr = " 合并成功！ ";
					} else {
						BitGroup.deleteToLocal(group_id);
						// If the index tree rejects the node, both the bit group and the stored
						// operation are removed.
						operation.deleteToLocal(node_id);
						returnStr = " 合并失败！ ";
					}
				} else if (add_result == 2) {
					returnStr = " 已经存在！";
					BitGroup.deleteToLocal(group_id);
				} else {
					returnStr = " 合并失败！ ";
					BitGroup.deleteToLocal(group_id);
				}
			} catch (FieldException e) {
				e.printStackTrace();
			}
		} else {
			returnStr = " 合并失败！ ";
		}
		return returnStr;
	}
	
	@WebMethod
	public String getAllCmdAndArgsStr() {
		String returnStr = null;
		CommandLineUI commandLineDao = new CommandLineUI();
		List<String> cmds = commandLineDao.getAllCommbine();
		// Returns null, not an empty string, when the list is null or empty.
		if(cmds!=null && cmds.size() >0) {
			returnStr = JsonTool.list2str(cmds);
		}
		return returnStr;
	}
	
	@WebMethod
	public String getAllArgsByCmd(String cmdId) {
		String returnStr = null;
		CommandLineUI commandLineDao = new CommandLineUI();
		// Integer.parseInt throws NumberFormatException for a non-numeric id, and that exception
		// leaves this method uncaught.
		List<String> cmds = commandLineDao.getAllArgsByCmdId(Integer.parseInt(cmdId));
		if(cmds!=null && cmds.size() >0) {
			returnStr = JsonTool.list2str(cmds);
		}
		return returnStr;
	}
}
