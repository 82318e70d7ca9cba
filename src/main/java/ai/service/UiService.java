/*
 * Exposes a JAX-WS web service whose methods take string arguments from UI callers, parse ids with
 * Integer.valueOf or Integer.parseInt, hand the work to domain classes such as Location,
 * SubAspect, AspectInfo, BaseEdge and CommandNode, and return JSON or status-message strings.
 * Several graph views are assembled by hand as JSON arrays of parent/child or neighbor records.
 * getAllNodeInfo keeps its per-category JSON in NodeCache. deleteLineInfo empties that cache after
 * a successful delete, and addLineInfo does so only when _APPROACH_CACHE_UPDATE is 1. getNeighbors
 * expands a node level by level through mappers run in a QueryContainer, then sums leaf counts
 * bottom-up before serializing.
 */
package ai.service;

import static ai.utils.StringUtils.escapeScript;

import ai.aspect.BaseAspect;
import ai.edge.BaseEdge;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.subindex.impl.JsonSubAspect;
import ai.index.subindex.impl.SubAspect;
import ai.index.subindex.impl.SubNode;
import ai.mapping.meta.impl.Relations;
import ai.mr.container.QueryContainer;
import ai.mr.mapper.basic.NodeNeighborMapper;
import ai.ui.AspectInfo;
import ai.ui.CommandNodeUI;
import ai.ui.Edge;
import ai.ui.GraphNode;
import ai.ui.Location;
import ai.ui.MulNode;
import ai.ui.Node;
import ai.ui.NodeInfo;
import ai.ui.cache.NodeCache;
import ai.utils.JsonTool;
import ai.vertex.BaseVertex;
import ai.vertex.node.BaseNode;
import ai.vertex.node.impl.Action;
import ai.vertex.node.impl.CommandNode;
import ai.vertex.node.impl.Measure;
import ai.vertex.node.impl.NodeTotal;
import ai.vertex.node.impl.Parameter;
import ai.vertex.node.impl.Phenomena;
import ai.vertex.node.impl.Target;
import ai.vertex.set.impl.Status;

import com.google.gson.Gson;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebMethod;
import javax.jws.WebService;

import lombok.SneakyThrows;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Each web method builds fresh helper objects per call. The only instance state is the start/stop
 * timing pair shared by several debug blocks.
 */
@WebService
public class UiService {
	/**
	 * Debug switches that guard console tracing. The static block turns on _DEBUG_1. _DEBUG_2
	 * guards the timing and JSON dumps in getAllNodeInfo and getNeighbors.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	/**
	 * Result messages returned to callers by the add, modify and delete methods. ISTRUE and
	 * ISFALSE are the two answers of findParLink.
	 */
	public final String ISEXIT = " 已经存在！";
	public final String ADDSUCCESS = " 添加成功！";
	public final String ADDFALI = " 添加失败！";
	public final String MODIFYSUCCESS = " 修改成功！";
	public final String MODIFYFAIL = " 修改失败！";
	public final String DONOTHING = " 未做任何修改 ！";
	public final String DELETESUCCESS = " 删除成功！ ";
	public final String DELETEFAIL = " 删除失败！";
	public final String ISTRUE = "true";
	public final String ISFALSE = "false";
	public final String CANNOTMERGE = " 选择的命令不能合并! ";
	public final String MERGESUCCESS = " 合并成功！ ";
	public final String MERGEFAIL = " 合并失败！ ";

	/**
	 * Chooses the loader that getAllNodeInfo uses per aspect: 1 calls getAllParentNodes, 2 calls
	 * getSampleParentNodes, and any other value adds nothing, which yields "[]".
	 */
	private static final int _APPROACH_MODEL_INIT = 2;
	/**
	 * When this is 1, addLineInfo empties NodeCache after a positive insert result. The static
	 * block sets it to 0, so by default only deleteLineInfo clears the cache.
	 */
	private static int _APPROACH_CACHE_UPDATE = 0;

	/**
	 * Written by the timing blocks of findAllNodeByAspect, getNodeByAspect, getAllNodeInfo and
	 * getNeighbors' callers on the same instance, so overlapping calls overwrite each other's
	 * start value.
	 */
	private long start = 0, stop = 0;

	static {
		// With _DEBUG_1 on, the entry and elapsed-time lines of the guarded methods print on every
		// call.
		_DEBUG_1 = true;
		_APPROACH_CACHE_UPDATE = 0;
	}
	/**
	 * Returns whatever string Location builds for this node in the named aspect, unchanged.
	 */
	@WebMethod
	public String getLocation(String nid, String aspectName) {
		String returnStr = null;
		Location loc = new Location();
		returnStr = loc.getLocation(nid, aspectName);
		return returnStr;
	}

	/**
	 * 查询多个Node的坐标
	 */
	@WebMethod
	public String getLocations(String[] nids, String aspectName) {
		// Passes the whole id array to a single Location call rather than looping here.
		String returnStr = null;
		Location loc = new Location();
		returnStr = loc.getLocations(nids, aspectName);
		return returnStr;
	}

	@WebMethod
	public String getAllAspects() {
		// These four getters each wrap one JsonSubAspect call and return its string untouched.
		String returnStr = null;
		JsonSubAspect aspect = new JsonSubAspect();
		returnStr = aspect.getAllAspects();
		return returnStr;
	}

	@WebMethod
	public String getAllNodesType() {
		String returnStr = null;
		JsonSubAspect aspect = new JsonSubAspect();
		returnStr = aspect.getAllNodesType();
		return returnStr;
	}

	@WebMethod
	public String getAllNodes(String sub_id) {
		String returnStr = null;
		JsonSubAspect aspect = new JsonSubAspect();
		// sub_id must be a decimal integer, otherwise Integer.valueOf throws NumberFormatException
		// to the caller.
		returnStr = aspect.getAllNodes(Integer.valueOf(sub_id));
		return returnStr;
	}

	@WebMethod
	public String getAllAspectsRelations() {
		String returnStr = null;
		JsonSubAspect aspect = new JsonSubAspect();
		returnStr = aspect.getAllAspectsRelations();
		return returnStr;
	}

	@WebMethod
	public String addNodeLocation(String nid, String locx, String locy) {
		String returnStr = null;
		Location loc = new Location();
		// Coordinates are passed on as strings; Location does any parsing.
		returnStr = loc.addNodeLocation(nid, locx, locy);
		return returnStr;
	}

	/*
	 * 专门为3D可视化定制的Location操作。
	 */
	@WebMethod
	public String addSolidNodeLocation(String nid, String ox, String oy, String oz) {
		String returnStr = null;
		if (_DEBUG_1) {
			System.out.println(
					"[DEBUG-1]Going into addSolidNodeLocation() with Node ID: " + nid);
		}
		Location loc = new Location();
		// Takes three coordinates for the 3D view, unlike addNodeLocation's two.
		returnStr = loc.addSolidLocation(nid, ox, oy, oz);
		return returnStr;
	}

	@WebMethod
	public String[] findVertex(String vertexKey) {
		try {
			// On IOException the result is a one-element array holding "-3" in place of matches,
			// so callers must tell this code apart from a real key.
			return BaseVertex.find(vertexKey).toArray(new String[0]);
		} catch (IOException e) {
			return new String[] { Integer.toString(-3) };
		}
	}

	@WebMethod
	public String findAllNodeByAspect(String aspid) {
		String returnStr = null;

		if (_DEBUG_1) {
			start = System.currentTimeMillis();
			System.out.println(
					"[DEBUG-1]Going into findAllNodeByAspect() with Aspect ID: " + aspid);
		}

		// If the aspect has no table name, nothing is queried and null is returned.
		SubAspect asp = new SubAspect(Integer.valueOf(aspid));
		AspectInfo pci = new AspectInfo();
		String tableName = asp.getSubTableName();
		if (tableName != null) {
			List<MulNode> datas = pci.getAllParentNodes(tableName);
			returnStr = JsonTool.list2json(datas);
		}

		if (_DEBUG_1) {
			stop = System.currentTimeMillis();
			System.out.println(
					"[DEBUG-2]findAllNodeByAspect() Time Used: " + (stop - start));
		}
		return returnStr;
	}

	@WebMethod
	public String[] findAllEdgeByAspect(String aspectName) {
		String[] returnStr = null;
		// Looks up edges by aspect name, not by id like most other methods here.
		returnStr = BaseAspect.findAllEdgeByAspect(aspectName);
		return returnStr;
	}

	@WebMethod
	public String[] findAllEdgeByNode(String nid) {
		String[] returnStr = null;
		SubAspect aspect = new SubAspect();
		// Node id is parsed to an int here; SubAspect does the lookup.
		returnStr = aspect.findAllEdgeByNode(Integer.valueOf(nid));
		return returnStr;
	}

	@WebMethod
	public String addNodeInfo(String pid, String cid, String aspid) {
		AspectInfo pci = new AspectInfo();
		// All three ids are passed as strings; AspectInfo returns its own result text.
		return pci.addNodeInfo(pid, cid, aspid);
	}

	@WebMethod
	public String addLineInfo(String pid, String cid, String aspid) {
		// Builds a directed parent-to-child edge with both weights fixed at 1.
		EdgeData edge = new EdgeData();
		edge.setDirection(EdgeDirection.PARENT_TO_CHILD); // 有向边
		edge.setParentId(Integer.parseInt(pid));
		edge.setChildId(Integer.parseInt(cid));
		edge.set("parent_weight", 1);
		edge.set("child_weight", 1);

		// BaseEdge is keyed by the aspect's alias, so the numeric aspect id is first resolved
		// through SubAspect.
		String aspectName = new SubAspect(Integer.parseInt(aspid)).getAlias();
		String returnStr = null;
		try {
			returnStr = Integer.toString(BaseEdge.addEdge(aspectName, edge));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The && stops before Integer.parseInt unless the flag is 1, so a null result only gets
		// parsed when cache updating is enabled.
		if (_APPROACH_CACHE_UPDATE == 1 && Integer.parseInt(returnStr) > 0) {
			NodeCache nodeCache = new NodeCache();
			nodeCache.removeAll();
		}
		return returnStr;
	}

	@WebMethod
	public String[] findAllAspectByNode(String nid) {
		String[] returnStr = null;
		SubAspect aspect = new SubAspect();
		returnStr = aspect.findAllAspectByNode(Integer.valueOf(nid));
		return returnStr;
	}

	@WebMethod
	public String getAspectName(String category) {
		String returnStr = null;
		// Uses local timers, not the shared fields, and always prints the elapsed time regardless
		// of the debug switches.
		long start = System.currentTimeMillis();
		List<SubAspect> aspectList = new AspectInfo().getAspects(category);
		returnStr = list2json(aspectList);
		long end = System.currentTimeMillis();
		System.out.println("ListAspectName 所花时间 ：" + (end - start));
		return returnStr;
	}

	@WebMethod
	public String getNodeName(String category) {
		String returnStr = null;
		// Lists node sub-tables for the category and serializes them with NodeInfo's JSON helper.
		List<SubNode> nodeList = BaseNode.listSubTables(category);
		returnStr = NodeInfo.list2json(nodeList);
		return returnStr;
	}

	@WebMethod
	public String getRelation() {
		String returnStr = null;
		Relations relation = new Relations();
		List<Relations> reList = null;
		// On SQLException the list stays null and is still handed to list2json.
		try {
			reList = relation.listRelation();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		returnStr = relation.list2json(reList);
		return returnStr;
	}

	@WebMethod
	public String addRelation(String name, String chinese, String desc, String uni_direction, String regex) {
		String returnStr = null;
		Relations relation = new Relations();
		// Passes all five strings straight to Relations and returns its result.
		returnStr = relation.addRelation(name, chinese, desc, uni_direction, regex);
		return returnStr;
	}

	@WebMethod
	public String getNodeByAspect(String aspid) {
		String returnStr = null;

		if (_DEBUG_1) {
			start = System.currentTimeMillis();
			System.out.println(
					"[DEBUG-1]Going into getNodeByAspect() with Aspect ID: " + aspid);
		}

		SubAspect asp = new SubAspect(Integer.valueOf(aspid));
		AspectInfo pci = new AspectInfo();
		String tableName = asp.getSubTableName();
		// A null table name skips the query and the method returns null.
		if (tableName != null) {
			HashMap<Integer, Node> nodeMap = new HashMap<Integer, Node>();
			// The loop below looks up both endpoints of every edge in nodeMap, which is empty
			// until this call fills it.
			Set<Edge> edgeSet = pci.getLinesByAspect(tableName, 0, -1, nodeMap);
			StringBuilder json = new StringBuilder();
			json.append("[");

			for (Edge edge : edgeSet) {
				// Each record holds the parent node's JSON, the child node's JSON and the aspect
				// id as a string.
				String edgeJSON = "{\"parent_node\":" +
						nodeMap.get(edge.getParrentID()).toJSON() + ",\"child_node\":" +
						nodeMap.get(edge.getChildID()).toJSON() + ",\"aid\":\"" + edge.getApsID() +
						"\"}";
				json.append(edgeJSON).append(",");
			}
			// Drops the trailing comma but never the opening bracket. With two edges "[a,b,"
			// becomes "[a,b" and then "[a,b]". With no edges, max(0,1) keeps "[" and the result is
			// "[]".
			json.setLength(Math.max(json.length() - 1, 1));
			json.append("]");
			returnStr = json.toString();
		}

		if (_DEBUG_1) {
			stop = System.currentTimeMillis();
			System.out.println(
					"[DEBUG-1]getNodeByAspect() Time Used: " + (stop - start));
		}

		return returnStr;
	}

	@WebMethod
	public String getNodeInfoByAspect(String aspid) {
		String returnStr = null;
		SubAspect asp = new SubAspect(Integer.valueOf(aspid));
		AspectInfo pci = new AspectInfo();
		if (asp.getSubTableName() != null) {
			List<NodeInfo> nodes = pci.getAllAspects(asp.getSubTableName());
			returnStr = JsonTool.list2json(nodes);
		}
		return returnStr;
	}

	@WebMethod
	public String getAllNodeInfo(String category) {

		String returnStr = null;
		if (_DEBUG_1) {
			start = System.currentTimeMillis();
			System.out.println("[DEBUG-1]Going into getAllNodeInfo()");
		}

		// A cache hit returns immediately, so the debug timing block below runs only on a miss.
		NodeCache cache = new NodeCache();
		returnStr = cache.getAllNodeInfos(category);

		if (returnStr != null) {
			return returnStr;
		} else {
			List<String> aspNamesList;
			aspNamesList = new AspectInfo().getAspectNames(category);
			HashMap<Integer, Node> nodeMap = new HashMap<Integer, Node>();
			Set<Edge> edgeSet = new HashSet<Edge>();
			AspectInfo pci = new AspectInfo();
			for (String aspName : aspNamesList) {
				// With _APPROACH_MODEL_INIT fixed at 2, only the sample loader runs. Both loaders
				// share nodeMap and edgeSet across aspects, so an edge found in several aspects is
				// collapsed as far as Edge's equality allows.
				switch (_APPROACH_MODEL_INIT) {
				case 1: {
					pci.getAllParentNodes(aspName, nodeMap, edgeSet);
					break;
				}
				case 2: {
					pci.getSampleParentNodes(aspName, nodeMap, edgeSet);
					break;
				}
				default: {
				}
				}
			}

			// Same record format and trailing-comma trim as getNodeByAspect.
			StringBuilder json = new StringBuilder();
			json.append("[");
			for (Edge edge : edgeSet) {
				String edgeJSON = "{\"parent_node\":" +
						nodeMap.get(edge.getParrentID()).toJSON() + ",\"child_node\":" +
						nodeMap.get(edge.getChildID()).toJSON() + ",\"aid\":\"" + edge.getApsID() +
						"\"}";
				json.append(edgeJSON).append(",");
			}
			json.setLength(Math.max(json.length() - 1, 1));
			json.append("]");
			returnStr = json.toString();
			// Stores the freshly built JSON so later calls for this category return it until the
			// cache is cleared.
			cache.putAllNodeInfos(category, returnStr);
		}
		// Off by default. The start value it subtracts is only set when _DEBUG_1 is on.
		if (_DEBUG_2) {
			stop = System.currentTimeMillis();
			System.out.println(
					"[DEBUG-2]getAllNodeInfo() Time Used: " + (stop - start));
			System.out.println("[DEBUG-2]getAllNodeInfo() Returned Json: " + returnStr);
		}

		return returnStr;
	}

	@WebMethod
	public String getNodeInfoInBatch(String aspName, int begin, int size) {

		if (_DEBUG_1) {
			start = System.currentTimeMillis();
			System.out.println(
					"[DEBUG-1]Going into getNodeInfoInBatch() with Aspect ID: " + aspName);
		}

		String returnStr;
		AspectInfo pci = new AspectInfo();

		// begin and size are passed through as the window into the aspect's parent nodes.
		returnStr = JsonTool.list2json(pci.getAllParentNodes(aspName, begin, size));
		if (_DEBUG_1) {
			stop = System.currentTimeMillis();
			System.out.println(
					"[DEBUG-2]getNodeInfoInBatch() Time Used: " + (stop - start));
		}

		return returnStr;
	}

	/**
	 * 获得Aspect Glance界面所需要的信息。
	 */
	@WebMethod
	public String getAspectGlanceInfo() {

		// 用于统计耗费的时间
		String returnStr = null;
		long start = System.currentTimeMillis();

		// 要返回json数组
		int count = 0;
		// Iterates over every known aspect and emits an entry only for those whose node count is
		// above zero.
		List<SubAspect> subAspectList = new SubAspect().listAspect();
		StringBuffer sb = new StringBuffer();
		sb.append("[");

		AspectInfo pci = new AspectInfo();
		for (int i = 0; i < subAspectList.size(); i++) {
			// A table with zero or a negative count produces no entry, so the array can be empty.
			count = pci.getAspectNodesCnt(subAspectList.get(i).getSubTableName());
			if (count > 0) {
				sb.append("{ \"aspId\": ").append(subAspectList.get(i).getSubId()).append(", \"aspName\": \"")
						.append(subAspectList.get(i).getSubTableName()).append("\"").append(", \"nodeCnt\": ")
						.append(count).append("},");
			}
		}

		// Every entry ends with "},", so the last comma is always the trailing one. With no
		// entries sb is "[" and nothing is deleted, giving "[]".
		if (sb.lastIndexOf(",") > -1) {
			sb.deleteCharAt(sb.lastIndexOf(","));
		}
		sb.append("]");
		returnStr = sb.toString();

		long stop = System.currentTimeMillis();
		// Prints the elapsed time unconditionally.
		System.out.println("getAspectGlanceInfo 消耗时间：" + (stop - start));

		return returnStr;
	}

	@WebMethod
	public String getNodeInfo() {
		String returnStr = null;
		// Concatenates the NodeInfo lists of every aspect in listing order into one JSON array.
		List<String> aspNamesList = new SubAspect().listAspectName();
		List<NodeInfo> datas = new ArrayList<NodeInfo>();
		AspectInfo pci = new AspectInfo();

		for (String table : aspNamesList) {
			List<NodeInfo> nodes = pci.getAllAspects(table);
			datas.addAll(nodes);
		}
		returnStr = JsonTool.list2json(datas);
		return returnStr;
	}

	@WebMethod
	public String getSingleNodeInfo(String tableName, String subId) {
		String returnStr = null;
		NodeTotal nodeDao = new NodeTotal();
		// subId must parse as an integer. The table name goes to NodeTotal as given.
		List<NodeTotal> nodeList = nodeDao.getAllNodeName(Integer.valueOf(subId), tableName);
		returnStr = nodeDao.list2json(nodeList);
		return returnStr;
	}

	@WebMethod
	public String deleteLineInfo(String pid, String cid, String aspid) {
		// Deletion is keyed by the three id strings as given. A positive status also empties
		// NodeCache, so the next getAllNodeInfo rebuilds from storage.
		int statusCode = BaseEdge.deleteEdge(pid, cid, aspid);

		if (statusCode > 0) {
			NodeCache nodeCache = new NodeCache();
			nodeCache.removeAll();
		}

		return Integer.toString(statusCode);
	}

	/********************************************************
	 * for action master: 执行器
	 *********************************************************/

	@WebMethod
	public String addAction(String node_id, String name, String desc, String command, String argument) {
		String returnStr = null;
		Action action = new Action(Integer.valueOf(node_id), name, desc, command, argument);
		int id = -1;
		boolean flag = false;

		// Any id above zero means the name is already taken, and the "exists" message is returned
		// without inserting.
		id = action.queryIdByName(name);
		if (id > 0) {
			returnStr = ISEXIT;
		} else {
			// The same Action object is both the DAO and the record being inserted.
			flag = action.addAction(action);
			if (flag) {
				returnStr = ADDSUCCESS;
			} else
				returnStr = ADDFALI;
		}
		return returnStr;
	}

	@WebMethod
	public String getActionName() {
		String returnStr = null;
		// Names are serialized with list2str, not list2json.
		List<String> actionNames = new Action().listActionName();
		returnStr = JsonTool.list2str(actionNames);
		return returnStr;
	}

	@WebMethod
	public String uaddAction(String name, String aspect) {
		String returnStr = null;
		// Shared pattern of the uadd methods. If the name is absent from CommandNode, a new node
		// is added. If it is present with this aspect, nothing changes. If it is present under
		// another aspect, its aspect id is updated.
		Action action = new Action(name, aspect);
		CommandNode uNode = new CommandNode();

		boolean checkName = uNode.checkNameExist(name);
		if (checkName) {
			boolean checkNA = uNode.checkExist(aspect, name);
			if (checkNA) {
				returnStr = DONOTHING;
			} else { // updateAspectId
				boolean update = uNode.updateAspectId(aspect, name);
				if (update) {
					returnStr = MODIFYSUCCESS;
				} else
					returnStr = MODIFYFAIL;
			}
		} else {
			boolean flag = new CommandNode().addNewNode(action);
			if (flag) {
				returnStr = ADDSUCCESS;
			} else
				returnStr = ADDFALI;
		}
		return returnStr;
	}

	@WebMethod
	public String findOneAction(String name) {
		String returnStr = null;
		// The reply is a parenthesized object literal with single-quoted keys and values, each
		// value passed through escapeScript. It is a script literal, not strict JSON.
		Action action = new Action().queryOneByName(name);
		String asp = new CommandNode().queryAspectId(name);
		returnStr = "({'name':'" + escapeScript(action.getName()) + "','desc':'" +
				escapeScript(action.getDesc()) + "','command':'" + escapeScript(action.getCommand()) +
				"','argument':'" + escapeScript(action.getArgument()) + "','asp':'" +
				escapeScript(asp) + "'})";
		return returnStr;
	}

	/**************************************************************
	 * for measure master: 度量要素
	 **********************************************************************/

	@WebMethod
	public String addMeasure(String node_id, String name, String desc, String value, String mea) {
		String returnStr = null;
		// Same exists-or-add flow as addAction: a positive id short-circuits with the "exists"
		// message.
		Measure measure = new Measure(Integer.valueOf(node_id), name, desc, value, mea);
		int id = -1;
		boolean flag = false;

		id = measure.queryIdByName(name);
		if (id > 0) {
			returnStr = ISEXIT;
		} else {
			flag = measure.addMeasure(measure);
			if (flag) {
				returnStr = ADDSUCCESS;
			} else
				returnStr = ADDFALI;
		}
		return returnStr;
	}

	@WebMethod
	public String getMeasureName() {
		String returnStr = null;
		List<String> measureNames = new Measure().listMeasureName();
		returnStr = JsonTool.list2str(measureNames);
		return returnStr;
	}

	@WebMethod
	public String uaddMeasure(String name, String aspect) {
		String returnStr = null;
		// Same three-way add, update or no-op logic as uaddAction, with a Measure as the new node.
		Measure measure = new Measure(name, aspect);
		CommandNode uNode = new CommandNode();

		boolean checkName = uNode.checkNameExist(name);
		if (checkName) {
			boolean checkNA = uNode.checkExist(aspect, name);
			if (checkNA) {
				returnStr = DONOTHING;
			} else { // updateAspectId
				boolean update = uNode.updateAspectId(aspect, name);
				if (update) {
					returnStr = MODIFYSUCCESS;
				} else
					returnStr = MODIFYFAIL;
			}
		} else {
			boolean flag = new CommandNode().addNewNode(measure);
			if (flag) {
				returnStr = ADDSUCCESS;
			} else
				returnStr = ADDFALI;
		}
		return returnStr;
	}

	@WebMethod
	public String findOneMeasure(String name) {
		String returnStr = null;
		Measure measure = new Measure().queryOneByName(name);
		String asp = new CommandNode().queryAspectId(name);
		// The 'value' and 'measure' keys come from getValue and getMea.
		returnStr = "({'name':'" + escapeScript(measure.getName()) + "','desc':'" +
				escapeScript(measure.getDesc()) + "','value':'" + escapeScript(measure.getValue()) +
				"','measure':'" + escapeScript(measure.getMea()) + "','asp':'" +
				escapeScript(asp) + "'})";
		return returnStr;
	}

	/**************************************************************
	 * for status master : 事件制导
	 */

	@WebMethod
	public String addStatus(String node_id, String name, String desc) {
		String returnStr = null;
		// Same exists-or-add flow, with only a name and a description stored.
		Status status = new Status(Integer.valueOf(node_id), name, desc);
		int id = -1;
		boolean flag = false;

		id = status.queryIdByName(name);
		if (id > 0) {
			returnStr = ISEXIT;
		} else {
			flag = status.addStatus(status);
			if (flag) {
				returnStr = ADDSUCCESS;
			} else
				returnStr = ADDFALI;
		}
		return returnStr;
	}

	@WebMethod
	public String getStatusName() {
		String returnStr = null;
		// Status names are serialized with list2str, like the other name listings.
		List<String> statusNames = new Status().listStatusName();
		returnStr = JsonTool.list2str(statusNames);
		return returnStr;
	}

	@WebMethod
	public String uaddStatus(String name, String aspect) {
		String returnStr = null;
		// Same three-way add, update or no-op logic as uaddAction, with a Status as the new node.
		Status status = new Status(name, aspect);
		CommandNode uNode = new CommandNode();

		boolean checkName = uNode.checkNameExist(name);
		if (checkName) {
			boolean checkNA = uNode.checkExist(aspect, name);
			if (checkNA) {
				returnStr = DONOTHING;
			} else { // updateAspectId
				boolean update = uNode.updateAspectId(aspect, name);
				if (update) {
					returnStr = MODIFYSUCCESS;
				} else
					returnStr = MODIFYFAIL;
			}
		} else {
			boolean flag = new CommandNode().addNewNode(status);
			if (flag) {
				returnStr = ADDSUCCESS;
			} else
				returnStr = ADDFALI;
		}
		return returnStr;
	}

	@WebMethod
	public String findOneStatus(String name) {
		String returnStr = null;
		Status status = new Status().queryOneByName(name);
		String asp = new CommandNode().queryAspectId(name);
		// Carries only name, description and aspect, each escaped.
		returnStr = "({'name':'" + escapeScript(status.getName()) + "','desc':'" +
				escapeScript(status.getDesc()) + "','asp':'" + escapeScript(asp) + "'})";
		return returnStr;
	}

	/**************************************************************
	 * for target master : 目标
	 */

	@WebMethod
	public String addTarget(String node_id, String name, String desc) {
		String returnStr = null;
		// Same exists-or-add flow as the other masters.
		Target tr = new Target(Integer.valueOf(node_id), name, desc);
		int id = -1;
		boolean flag = false;

		id = tr.queryIdByName(name);
		if (id > 0) {
			returnStr = ISEXIT;
		} else {
			flag = tr.addTarget(tr);
			if (flag) {
				returnStr = ADDSUCCESS;
			} else
				returnStr = ADDFALI;
		}
		return returnStr;
	}

	@WebMethod
	public String getTargetName() {
		String returnStr = null;
		List<String> targetNames = new Target().listTargetName();
		returnStr = JsonTool.list2str(targetNames);
		return returnStr;
	}

	@WebMethod
	public String uaddTarget(String name, String aspect) {
		String returnStr = null;
		// Same three-way add, update or no-op logic as uaddAction, with a Target as the new node.
		Target tr = new Target(name, aspect);
		CommandNode uNode = new CommandNode();

		boolean checkName = uNode.checkNameExist(name);
		if (checkName) {
			boolean checkNA = uNode.checkExist(aspect, name);
			if (checkNA) {
				returnStr = DONOTHING;
			} else { // updateAspectId
				boolean update = uNode.updateAspectId(aspect, name);
				if (update) {
					returnStr = MODIFYSUCCESS;
				} else
					returnStr = MODIFYFAIL;
			}
		} else {
			boolean flag = new CommandNode().addNewNode(tr);
			if (flag) {
				returnStr = ADDSUCCESS;
			} else
				returnStr = ADDFALI;
		}
		return returnStr;
	}

	@WebMethod
	public String findOneTarget(String name) {
		String returnStr = null;
		Target tr = new Target().queryOneByName(name);
		String asp = new CommandNode().queryAspectId(name);
		// Carries only name, description and aspect, each escaped.
		returnStr = "({'name':'" + escapeScript(tr.getName()) + "','desc':'" +
				escapeScript(tr.getDesc()) + "','asp':'" + escapeScript(asp) + "'})";
		return returnStr;
	}

	// 删除一个Node时，也需要删除location表里面的该node
	@WebMethod
	public String deleteLocation(String nid, String locx, String locy) {

		String returnStr = null;
		Location loc = new Location();
		// locx and locy must still parse as integers, or NumberFormatException is thrown, even
		// though the delete is keyed only by the node id.
		loc.setNid(Integer.parseInt(nid));
		loc.setLocx(Integer.parseInt(locx));
		loc.setLocy(Integer.parseInt(locy));
		boolean isDelLoction = loc.delLoction(loc.getNid());
		if (isDelLoction) {
			returnStr = DELETESUCCESS;
		} else {
			returnStr = DELETEFAIL;
		}
		return returnStr;
	}
	/**************************************************************
	 ** For 面板 -- 细节
	 ***********************************************************/
	// for 面板 -- 细节
	@WebMethod
	public String getMulNode() {
		String returnStr = null;
		// Serializes every MulNode that CommandNodeUI returns into a JSON array.
		CommandNodeUI uninode = new CommandNodeUI();
		List<MulNode> mnodes = uninode.getAllContent1();
		returnStr = JsonTool.list2json(mnodes);
		return returnStr;
	}
	

	@WebMethod
	public String addPhenomena(String jsonObj) {
		String returnStr = null;
		Phenomena phenomena = new Phenomena();
		Gson gson = new Gson();
		// Gson maps the incoming JSON onto a Phenomena, and a separate empty instance performs the
		// insert.
		Phenomena phe = gson.fromJson(jsonObj, Phenomena.class);

		boolean isInsertPhe = phenomena.insertPhenomena(phe);
		if (isInsertPhe) {
			returnStr = ADDSUCCESS;
		} else {
			returnStr = ADDFALI;
		}
		return returnStr;
	}

	// 判断所选的两个命令之间是否存在link
	@WebMethod
	public String findParLink(String par1, String par2) {
		String returnStr = null;
		Parameter par = new Parameter();
		// Both command strings are resolved to node ids before checking links.
		int nid1 = par.queryIdByCmd(par1);
		int nid2 = par.queryIdByCmd(par2);

		boolean flag1 = par.queryLinkByNid(nid1, nid2);
		boolean flag2 = par.queryLinkByNid(nid2, nid1);

		// A link in either direction counts, so "false" means neither nid1 to nid2 nor nid2 to
		// nid1 exists.
		if (!flag1 && !flag2) {
			returnStr = ISFALSE;
		} else {
			returnStr = ISTRUE;
		}
		return returnStr;

	}

	@WebMethod
	public String findCmdById(String nid) {
		String returnStr = null;
		Parameter par = new Parameter();
		// nid must be an integer string; the command text is returned as Parameter gives it.
		returnStr = par.queryCmdById(Integer.valueOf(nid));

		return returnStr;
	}

	// 获取当前节点以及其所间接连接节点的集合N，输出为json格式。
	// 输入为当前节点id以及要获取的矢径大小。
	@WebMethod
	public String getNeighbors(String nid, String thick) {
		long startTime = System.currentTimeMillis();
		// Both arguments must be integer strings, or Integer.parseInt throws before any query
		// runs.
		String result = getNeighbors(Integer.parseInt(nid), Integer.parseInt(thick));
		long endTime = System.currentTimeMillis();
		if (_DEBUG_2) {
			System.out.println("[DEBUG-2] Get neighbors done! It took " + (endTime - startTime) + " ms.");
			System.out.println("[DEBUG-2] Return JSON: " + result + "\n");
		}
		return result;
	}

	/**
	 * Lombok rethrows checked exceptions here without a throws clause, for example any thrown
	 * while closing the QueryContainer.
	 */
	@SneakyThrows
	public String getNeighbors(int nid, int thick){
		AspectInfo pci = new AspectInfo();
		List<List<GraphNode>> nodeLists = new ArrayList<>();
		// Level 0 of nodeLists is the root list. Entry i then holds the nodes found at distance i.
		List<GraphNode> rootNodeList = pci.getRootNodeByID(nid);
		nodeLists.add(rootNodeList);
		// These concurrent collections are handed to every mapper. nodeIDSet lives across all
		// levels, not just one.
		Set<Integer> nodeIDSet = Collections.newSetFromMap(new ConcurrentHashMap<>());
		Map<Integer, String> aspectNameMap = Collections.synchronizedMap(new SubAspect().getAspectNameMap());

		// Runs at most thick rounds. With thick 0 the loop is skipped and only the root level
		// exists.
		for (int i = 1; i < thick + 1; i++) {
			List<GraphNode> nodeList = nodeLists.get(i - 1);
			List<GraphNode> result = Collections.synchronizedList(new ArrayList<>());
			// A new container per level, closed by try-with-resources after its mappers have run.
			try (QueryContainer container = new QueryContainer()) {
				for(GraphNode node : nodeList) {
					NodeNeighborMapper mapper = new NodeNeighborMapper();
					Map<String, Object> parameters = new HashMap<>();
					parameters.put("NODE", node);
					parameters.put("RESULT", result);
					parameters.put("NODE_LIST", nodeIDSet);
					parameters.put("ASPECT_NAME_MAP", aspectNameMap);
					parameters.put("THICK", thick);
					parameters.put("INDEX_I", i);
					mapper.setParameters(parameters);
					container.registerMapper(mapper);
				}
				// All mappers of this level fill the shared synchronized result list before the
				// next level starts.
				container.run();
			}

			// An empty level is still appended, then expansion stops. So nodeLists can end with an
			// empty list, and the bottom-up pass treats it as having no children.
			nodeLists.add(result);
			if (result.isEmpty()) {
				break;
			}
		}

		// 自底向上累加每一层的叶子数
		for(int i = nodeLists.size() - 2; i >= 0; i--) {
			// Walks from the second-to-last level up to the root, so each level's counts are final
			// before its parent level reads them.
			List<GraphNode> nextLever = nodeLists.get(i + 1);
			List<GraphNode> currentLevel = nodeLists.get(i);
			Map<Integer, Integer> parentNodeMap = new HashMap<>();
			for(GraphNode graphNode : nextLever) {
				// Keyed by parent id. If two next-level nodes share a parent, the later put
				// overwrites the earlier count.
				parentNodeMap.put(graphNode.getParentNid(), graphNode.getLeafCount());
			}
			for(GraphNode graphNode : currentLevel) {
				List<Node> neighborNodes = graphNode.getNeighborNodes();
				for(Node node: neighborNodes) {
					// Adds a child's count to a node once for each of its neighbors that appears
					// as a parent key. Example: a level-1 node with leafCount 1 and neighbor 7,
					// where a level-2 node has parentNid 7 and leafCount 3, ends with 4.
					if(parentNodeMap.containsKey(node.getNid())) {
						graphNode.setLeafCount(graphNode.getLeafCount() + parentNodeMap.get(node.getNid()));
					}
				}
			}
		}
		// The header object always comes first. sectorCount is quoted as a string and, when level
		// 1 exists, is the neighbor count of its first node.
		StringBuilder json = new StringBuilder();

		// no level 1 (thickness 0, or no such node): no sectors
		json.append("[{\"sectorCount\":\"").append(nodeLists.size() < 2 || nodeLists.get(1).isEmpty() ? 0
				: nodeLists.get(1).get(0).getNeighborNodes().size()).append("\"},");
		// Emits one record per neighbor of every GraphNode on every level, root included.
		for(int i = 0; i < nodeLists.size(); i++) {
			List<GraphNode> nodeList = nodeLists.get(i);
			for (GraphNode graphNode : nodeList) {
				List<Node> neighborNodes = graphNode.getNeighborNodes();
				for (Node node : neighborNodes) {
					// thick, aid and leafCount are quoted strings, while the neighbor is inlined
					// as that node's own JSON.
					String nodeJSON = "{\"parent_node\":\"" +
							graphNode.getParentNid() + "\",\"thick\":\"" +
							graphNode.getThick() + "\",\"aid\":\"" +
							node.getAspID() + "\",\"leafCount\":\"" +
							graphNode.getLeafCount() + "\",\"neighbor_node\":" +
							node.toJSON() + "}";
					json.append(nodeJSON).append(",");
				}
			}
		}

		// The header ends with a comma, so this trim removes either the last record's comma or the
		// header's. With no records the result is [{"sectorCount":"0"}].
		json.setLength(Math.max(json.length() - 1, 1));
		json.append("]");
		return json.toString();
	}

	/**
	 * Writes the comma only between items, not after the last one, so an empty list gives "[]".
	 * Both values are emitted as quoted strings.
	 */
	public static String list2json(List<SubAspect> list) {
		StringBuffer jsonsb = new StringBuffer();
		jsonsb.append("[");
		for (int i = 0; i < list.size(); i++) {
			SubAspect aspect = list.get(i);
			jsonsb.append("{");
			jsonsb.append("\"aspId\":\"").append(aspect.getSubId()).append("\",");
			jsonsb.append("\"aspName\":\"").append(aspect.getSubTableName()).append("\"");

			// 如果不为最后一项，多输出一个逗号
			if (i == list.size() - 1) {
				jsonsb.append("}");
			} else {
				jsonsb.append("},");
			}
		}
		jsonsb.append("]");
		return jsonsb.toString();
	}

	@WebMethod
	public String addAspectSimple(String alias, String className, String relationId) {
		// Delegates to UniService.addAspect, passing null for its second argument.
		return new UniService().addAspect(alias, null, className, relationId);
	}

	@WebMethod
	public String getNodeAttrGroup() {
		// Serialized with Jackson rather than Gson.
		List<Map<String, String>> attrGroups = BaseNode.getAllAttributeGroups();
		ObjectMapper mapper = new ObjectMapper();
		String returnStr = "";

		try {
			returnStr = mapper.writeValueAsString(attrGroups);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnStr;
	}

	@WebMethod
	public String addNodeTable(String alias, String className, String dimension, String attrGid, String type,
			String category) {
		// dimension and attrGid must be integer strings. The int result code is returned as text.
		int returnCode = BaseNode.addNodeTable(alias, className, Integer.parseInt(dimension),
				Integer.parseInt(attrGid), type, category);
		return Integer.toString(returnCode);
	}

	@WebMethod
	public String getNodeDescByAlias(String alias) {
		List<String> descList = BaseNode.getNodeDescByAlias(alias);

		// Gson turns the description list into a JSON array of strings.
		Gson gson = new Gson();
		return gson.toJson(descList);
	}

}
