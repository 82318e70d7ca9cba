/*
 * Exposes a graph store as SOAP web methods: adding, updating, reading and deleting vertices and
 * edges, defining sets and hybrids, managing categories, adding dictionary words, and cleaning
 * dictionary and struct index tables. Each method turns its string arguments into domain objects,
 * calls into the node, edge, dictionary or index layers, and returns a string: XML from
 * AiServiceXMLUtils, JSON from Gson or Jackson, a fixed message, or a numeric status code. Vertex
 * deletion cascades up through structural parents on one caller-owned connection. The cleaning
 * routines load every live uid first, then scan the struct tables and delete entries that name
 * missing ids, committing in batches.
 */
package ai.service;

import ai.aspect.BaseAspect;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.asynchron.StructureFrequencyTable;
import ai.dao.store.DictRepository;
import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.edge.BaseEdge;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.AiTextDictionary;
import ai.index.DictZindex;
import ai.index.QuickZindex;
import ai.index.StructureDict;
import ai.index.rank.ClusterRankUtils;
import ai.index.subindex.CategoryInfo;
import ai.index.subindex.impl.SubAspect;
import ai.index.subindex.impl.SubCategory;
import ai.index.subindex.impl.SubDict;
import ai.index.unindex.BaseUnindex;
import ai.index.unindex.impl.StructureDictEntry;
import ai.index.unindex.impl.UniDict;
import ai.index.unindex.impl.UniNode;
import ai.index.utils.DictIndexUtils;
import ai.index.utils.SubHashUtils;
import ai.keywords.SubstitutionUtil;
import ai.learning.dao.QaPoolDao;
import ai.learning.service.CategoryInstanceService;
import ai.learning.text.SubstitutionString;
import ai.mr.IMapper;
import ai.mr.IReducer;
import ai.mr.container.DataCleanContainer;
import ai.mr.mapper.sql.IndexStructMapper;
import ai.mr.reduce.QueryReducer;
import ai.mr.utils.SearchStrUtil;
import ai.qa.AiGlobalQA;
import ai.ui.AspectInfo;
import ai.utils.AiGlobal;
import ai.utils.AiServiceXMLUtils;
import ai.utils.JsonTool;
import ai.utils.StringUtils;
import ai.utils.db.CleanNodeUtils;
import ai.vertex.BaseVertex;
import ai.vertex.hybrid.BaseHybrid;
import ai.vertex.node.BaseNode;
import ai.vertex.node.NodeData;
import ai.vertex.node.impl.CommandNode;
import ai.vertex.set.BaseSet;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.jackson.map.ObjectMapper;
import org.jdom.JDOMException;

@WebService
public class UniService {
	/**
	 * Static debug switches read by the cleaning routines. _DEBUG_1 gates summary and progress
	 * lines, and _DEBUG_2 gates the per-entry lines.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	/**
	 * Progress is printed when the page counter is a multiple of this value and _DEBUG_1 is on,
	 * for example after page 64 and page 128.
	 */
	private static final int _PROGRESS_SIZE = 64;
	
	/**
	 * A single instance per service object, shared by duplicateCategoryInstance and
	 * deleteCategoryInstance.
	 */
	private CategoryInstanceService categoryInstanceService = new CategoryInstanceService();

	static {
		// The static initializer runs at class load and overrides the false initializer, so the
		// _DEBUG_1 summary output is on.
		_DEBUG_1 = true;
	}


	/**
	 * Parses the XML into NodeData and adds it to the dataset. On success it returns the uid from
	 * BaseNode.addNode. Malformed XML returns -7 and an I/O failure returns -3.
	 */
	@WebMethod
	public String addVertex(String datasetName, String vertexData) 
	{
		int uid = -1;
		try {
			final NodeData data = AiServiceXMLUtils.xml2NodeData(vertexData);
			uid = BaseNode.addNode(datasetName, data);
		} catch (JDOMException e) {
			System.err.println("Invalid XML:" + vertexData);
			e.printStackTrace();
			return Integer.toString(-7);
		} catch (IOException e) {
			e.printStackTrace();
			return Integer.toString(-3);
		}
		
		return Integer.toString(uid);
	}
	

	/**
	 * All XML documents are converted before BaseNode.addNode is called. One malformed document
	 * therefore returns -7 before anything is written. On success the per-node status list is
	 * returned serialized as XML.
	 */
	@WebMethod
	public String addVertices(String datasetName, String[] vertexDatas) {
		try {
			final List<NodeData> converted = new LinkedList<NodeData>();
			for (String xml : vertexDatas) converted.add(AiServiceXMLUtils.xml2NodeData(xml));
			final List<Integer> statuses = BaseNode.addNode(datasetName, converted);
			return AiServiceXMLUtils.iterable2XML(statuses);
		} catch (JDOMException e) {
			e.printStackTrace();
			return Integer.toString(-7);
		} catch (IOException e) {
			e.printStackTrace();
			return Integer.toString(-3);
		}
	}

	@WebMethod
	public String setVertex(String nidStr, String vertexData) 
	{
		// checkUid returns -1 for any string that is not all digits, such as "12a" or "-5", so
		// those requests return -7 before any XML is read.
		int nid = checkUid(nidStr);
		if (-1 == nid) {
			return Integer.toString(-7);
		}

		// Null or empty data is treated as a delete request, so setVertex also returns
		// deleteVertex's result.
		if (null == vertexData || vertexData.length() <= 0) {			
			return deleteVertex(nidStr);										 // 如果vertexData是null或
																				// ""，则进行delete操作
		}

		try {
			final NodeData data = AiServiceXMLUtils.xml2NodeData(vertexData);
			// The returned value is the nid reported by updateNode, not the parsed input.
			nid = BaseNode.updateNode(nid, data);
		} catch (JDOMException e) {
			System.err.println("Invalid XML:" + vertexData);
			e.printStackTrace();
			return Integer.toString(-7);
		} catch (IOException e) {
			e.printStackTrace();
			return Integer.toString(-3);
		}
		
		return Integer.toString(nid);
	}

	@WebMethod
	public String deleteVertex(String uid) 
	{
		// The whole cascade from the private overload runs in one transaction with auto-commit
		// off. On success it commits and echoes the uid. On an SQL or I/O error it rolls back and
		// returns -3. The finally block closes the connection on both paths. A non-numeric uid
		// throws NumberFormatException from the inner Integer.parseInt, which these catch clauses
		// do not handle.
		final IConn conn = new Conn();		
		try {
			conn.setAutoCommit(false);
			deleteVertex(uid, conn);
			conn.commit();
			return uid;
		} catch (SQLException | IOException e) {
			e.printStackTrace();
			try { conn.rollback(); } catch (SQLException rollbackError) { rollbackError.printStackTrace(); }
		} finally {
			conn.close();
		}
		
		return Integer.toString(-3);
	}
	
	@WebMethod
	public String deleteVertices(String[] uids) {
		// Integer.parseInt throws on the first non-numeric entry, before any deletion starts.
		List<Integer> uidList = new ArrayList<Integer>();
		for(String uid : uids) 
			uidList.add(Integer.parseInt(uid));
		
		return deleteVertices(uidList);
	}
	
	public String deleteVertices(List<Integer> uids) {
		final IConn conn = new Conn();
		// Commits after every 1024 deletions and once more at the end. For 2500 uids that means
		// commits after 1024 and 2048, then a final commit for the last 452. A failure rolls back
		// only the uncommitted tail, so earlier batches stay deleted. On success it returns "3".
		int count = 0;
		try {
			conn.setAutoCommit(false);			
			for (int uid : uids) { // 没必要去检查合法性, 查不到就抛错
				deleteVertex(Integer.toString(uid), conn);
				if (++count >= 1024) {
					conn.commit();
					count = 0;
				}
			}
			
			conn.commit();
			return Integer.toString(3);
		} catch (SQLException | IOException e) {
			e.printStackTrace();
			try { conn.rollback(); } catch (SQLException rollbackError) { rollbackError.printStackTrace(); }			
		} finally {			
			conn.close();
		}
		
		return Integer.toString(-3);
	}
	

	/**
	 * Works a FIFO queue seeded with the uid. For each id it deletes every edge touching it,
	 * queues its structural parents, deletes the vertex by its kind and removes it from both
	 * indexes. Deleting a node therefore also deletes every ancestor reachable through parent
	 * links, with their edges. All writes go through the caller's connection, and the caller
	 * commits or rolls back. The method itself always returns the input uid.
	 */
	private String deleteVertex(String uid, IConn conn) throws SQLException, IOException {
		// repositories
		final NodeRepository nodeRepo = new NodeRepository();
		final EdgeRepository edgeRepo = new EdgeRepository();
		
		// tables
		final SubAspect subAsp = new SubAspect();
		final QuickZindex dictIndex = new QuickZindex();
		final DictZindex zIndexUser = new DictZindex(); 

		// nodeDeleted and edgeDeleted span the whole cascade. An edge shared by two vertices in
		// the cascade is deleted once, and a parent reached through several children is processed
		// once.
		final Set<Integer> nodeDeleted = new HashSet<Integer>();
		final Set<Integer> edgeDeleted = new HashSet<Integer>();
		final List<Integer> currentQueue = new ArrayList<Integer>();
		currentQueue.add(Integer.parseInt(uid));

		while (!currentQueue.isEmpty()) {
			// Taking from index 0 processes vertices in the order they were queued.
			final int next = currentQueue.remove(0);
			// The same parent can be queued through more than one child. This check stops repeat
			// processing and also ends the loop if parent links form a cycle.
			if (nodeDeleted.contains(next)) continue;
			BaseVertex vertex = nodeRepo.getVertex(next);
			// If getVertex finds nothing, probeVertex is tried. An id neither call finds is marked
			// as handled and skipped, so stale parent ids do not stop the cascade.
			if (null == vertex) {				
				vertex = nodeRepo.probeVertex(next);
				if (null == vertex) {
					nodeDeleted.add(next);
					continue;
				}
			}
			
			// delete all relative edges ...
			final Collection<BaseEdge> edges = edgeRepo.edgesRelating(next);
			for (BaseEdge edge : edges) {
				if (edgeDeleted.contains(edge.getUid())) continue;
				edgeRepo.deleteEdgeDelegate(edge.getUid(), conn);
				edgeDeleted.add(edge.getUid());
			}
			
			// queue structural parents for deletion ...
			final Collection<Integer> parents = subAsp.getParentChildStructuralNeighborsById(next).getLeft();
			currentQueue.addAll(parents);
						
			// deleteItSelf
			if (vertex instanceof BaseHybrid) {
				nodeRepo.deleteHybridDelegate(conn, vertex.getUid());
			} else if (vertex instanceof BaseSet) {
				nodeRepo.deleteSetDelegate(conn, vertex.getUid());
			} else {
				nodeRepo.deleteNodeDelegate(conn, vertex.getUid());
			}
			nodeDeleted.add(next);			

			// update indexer
			dictIndex.delete(next, conn);
			zIndexUser.delete(next, conn);
		}
		
		return uid;
	}

	@WebMethod
	public String getVertex(String uid) {
		// There are four outcomes. A non-numeric uid gives "-7", a missing node gives null rather
		// than a status string, an I/O failure gives "-3", and otherwise the node is returned as
		// XML.
		final NodeData result;
		String returnStr = "";
		int nid = checkUid(uid);
		if (-1 != nid) {
			try {
				result = BaseNode.getNode(nid);
				if (result == null) {
					return null;
				}
				returnStr = AiServiceXMLUtils.aiData2XML(result);
			}  catch (IOException e) {
				e.printStackTrace();
				return Integer.toString(-3);
			}
		} else {
			return Integer.toString(-7);
		}

		return returnStr;
	}
	

	@WebMethod
	public String getVertexByName(String dataset, String name) {
		final NodeData result;
		try {
			// Unlike getVertex, a missing node here returns the string "-1".
			result = BaseNode.getNodeByName(dataset, name);
			if (null == result) return Integer.toString(-1);
			return AiServiceXMLUtils.aiData2XML(result);
		} catch (IOException e) {
			e.printStackTrace();
			return Integer.toString(-3);
		}
	}

	@WebMethod
	public String syncMaxUid(int queued) {
		// Overwrites the process-wide static BaseUnindex.queued with the caller's value and always
		// returns "2".
		BaseUnindex.queued = queued;
		return Integer.toString(2);
	}
	

	@WebMethod
	public String getNextAvailableUid() {
		int nextId = BaseUnindex.getNextAvailableUid();
		return Integer.toString(nextId);
	}
	

	@WebMethod
	public String addEdge(String aspectName, String edgeXML) 
	{
		// Malformed edge XML returns -7 without a stack trace. Otherwise it returns the status
		// code from BaseEdge.addEdge, or -3 on an I/O failure.
		try {
			// 增加图的顶点的边
			final EdgeData data = AiServiceXMLUtils.xml2EdgeData(edgeXML);
			final int statusCode = BaseEdge.addEdge(aspectName, data);
			return Integer.toString(statusCode);
		} catch (JDOMException e) {
			System.err.println("Invalid XML Argument:" + edgeXML);
			return Integer.toString(-7);
		} catch (IOException e) {
			e.printStackTrace();
			return Integer.toString(-3);
		}
	}
	
	
	@WebMethod
	public String addEdges(String dataset, String[] edgeDatas) {
		// Every document is converted before BaseAspect.addEdges runs, so one bad document means
		// nothing is added. Here an IOException during parsing also returns -7, while an I/O
		// failure while storing returns -3.
		final List<EdgeData> edges = new LinkedList<EdgeData>();
		for(String xml : edgeDatas) {
			try {
				final EdgeData ed = AiServiceXMLUtils.xml2EdgeData(xml);
				edges.add(ed);
			} catch (JDOMException e) {
				return Integer.toString(-7);
			} catch (IOException e) {
				return Integer.toString(-7);
			}
		}
		
		final List<Integer> results;
		try {
			results = BaseAspect.addEdges(dataset, edges);
		} catch (IOException e) {
			e.printStackTrace();
			return Integer.toString(-3);
		}
		
		return AiServiceXMLUtils.iterable2XML(results);
	}

	@WebMethod
	public String setEdge(String eidStr, String edgeXML) 
	{
		// The XML is parsed before the id. A non-numeric eidStr throws NumberFormatException,
		// which neither catch clause handles.
		try {
			final EdgeData data = AiServiceXMLUtils.xml2EdgeData(edgeXML);
			final int eid = Integer.parseInt(eidStr);
			final int status = new EdgeRepository().updateEdge(eid, data);
			return Integer.toString(status);
		} catch (JDOMException e) {
			System.err.println("Invalid XML Argument:" + edgeXML);
			return Integer.toString(-7);
		} catch (IOException e) {
			e.printStackTrace();
			return Integer.toString(-3);
		}
	}


	@WebMethod
	public String getEdge(String eidStr) 
	{
		// An unparsable id and a missing edge both return an empty string, so callers cannot tell
		// the two apart.
		final int eid;
		try {
			eid = Integer.parseInt(eidStr);
		} catch(Throwable e) {
			return "";
		}
		
		final EdgeData result = new EdgeRepository().getEdge(eid);
		if (null == result) return "";
		return AiServiceXMLUtils.aiData2XML(result);
	}

	@WebMethod
	public String defineSet(String datasetName, String[] nids) {
		// Every id must be all digits, otherwise the method returns -7. The set is created with an
		// empty NodeData, and the result of BaseSet.defineSet is returned as text.
		final List<Integer> members = new ArrayList<Integer>();
		for (String nid : nids) {
			members.add(checkUid(nid));
			if (checkUid(nid) == -1) {
				return Integer.toString(-7);
			}
		}
		try {
			return Integer.toString(BaseSet.defineSet(datasetName, new NodeData(), members));
		} catch (IOException e) {
			return Integer.toString(-3);
		}
	}
	

	@WebMethod
	public String defineHybrid(String datasetName, String nodeData, String[] nodeIds) {
		// All ids are checked before the XML is parsed, so a bad id returns -7 even when the node
		// data is valid. Lists.newArrayList turns the array into the member list passed to
		// defineHybrid.
		final Integer[] nodes = new Integer[nodeIds.length];
		
		try {
			int uid = -1;
			
			for (int i = 0; i < nodeIds.length; ++i) {
				nodes[i] = checkUid(nodeIds[i]);
				if (nodes[i] == -1) {
					return Integer.toString(-7);
				}
			}
			
			final NodeData nd = AiServiceXMLUtils.xml2NodeData(nodeData);
			uid = BaseHybrid.defineHybrid(datasetName, nd, Lists.newArrayList(nodes));
			
			return Integer.toString(uid);
			
		} catch (IOException e) {
			return Integer.toString(-3);
		} catch (JDOMException e) {
			return Integer.toString(-7);
		}
	}


	@WebMethod
	public String defineRule(String datasetName, String[] eids) {
		return null;
	}

	@WebMethod
	public String getFieldName(String datasetName) {
		String returnStr = null;
		List<String> list;
		try {
			// Returns the key set of the dataset's attribute info map as a JSON list, or -3 on an
			// I/O failure.
			list = new ArrayList<String>(BaseVertex.getAttributeInfo(datasetName).keySet());
			returnStr = JsonTool.list2str(list);
		} catch (IOException e) {
			e.printStackTrace();
			return Integer.toString(-3);
		}
		return returnStr;
	}


	@WebMethod
	public String addAspect(String alias, String tableName, String className, String relationId) {
		// Returns BaseAspect.addAspect's result unchanged.
		return BaseAspect.addAspect(alias, tableName, className, relationId);
	}


	@WebMethod
	public String getAspectAlias(String category) {
		// If Jackson fails to serialize, the stack trace is printed and an empty string is
		// returned.
		final ObjectMapper mapper = new ObjectMapper();
		final List<String> aspectAliases = new AspectInfo().getAspectAliases(category);

		String json = "";
		try {
			json = mapper.writeValueAsString(aspectAliases);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return json;
	}

	@WebMethod
	public String getAspectAliasByRelation(String[] rids) {
		final ObjectMapper mapper = new ObjectMapper();
		// A non-numeric relation id throws NumberFormatException before the connection is opened.
		// try-with-resources closes the connection on every exit.
		final List<Integer> ids = new ArrayList<Integer>();
		for (String rid : rids) {
			ids.add(Integer.parseInt(rid));
		}

		try (final IConn conn = new Conn()) {
			final List<String> aspectAliases = new AspectInfo().listAspectAliasByRelationType(ids, conn);

			String json = "";
			try {
				json = mapper.writeValueAsString(aspectAliases);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return json;
		}
	}

	@WebMethod
	public String cleanVertexDuplicated() 
	{
		// The steps run in this order: remove duplicate nodes, rebuild the table join data, then
		// delete nodes reported as missed. It always returns "3".
		CleanNodeUtils.cleanDuplicate();
		SubHashUtils.initTableJoinsData();
		cleanVertexMissed();				
		return Integer.toString(3);
	}


	@WebMethod
	public String cleanVertexMissed() 
	{
		// The status from deleteVertices is discarded, so this method returns "3" even when that
		// batch rolled back.
		List<Integer> missedNodes = CleanNodeUtils.getMissedNodes();
		deleteVertices(missedNodes);	
		return Integer.toString(3);
	}
	

	@WebMethod
	public String cleanVertexBroken() 
	{		
		// Broken nodes are deleted before the group bitmap sequence is corrected, so the
		// correction sees the reduced node set.
		Set<Integer> brokenNodes = CleanNodeUtils.getBrokenNodes();
		deleteVertices(new ArrayList<Integer>(brokenNodes));
		CleanNodeUtils.correctGroupBitmapSequence();
		return Integer.toString(3);
	}
	
	@WebMethod
	public String cleanStructInvalid() 
	{
		// Cleans the struct dictionary, the struct frequency index, the struct words and the
		// struct nodes, then removes missed dictionary entries. Each step loads its own snapshot
		// of live ids. It always returns "3".
		cleanStructDict();
		cleanIndexStruct();
		cleanStructWords();
		cleanStructNodes();
		DictRepository dictRepo = new DictRepository();
		dictRepo.cleanMissedDict();
		return Integer.toString(3);		
	}
	
	@WebMethod
	public String cleanQaIndex() {
		QaPoolDao poolDao = new QaPoolDao();
		// Finds the question ids whose index is reported broken and rebuilds only those.
		Set<Integer> toRefreshedQids = poolDao.getBrokenQid();
		refreshIndexQA(toRefreshedQids);
		return Integer.toString(3);
	}
	
	/**
	 * For each qid, both the question and the answer are shortened, fuzzily substituted and
	 * reduced to sets of uids. When IS_QA_ASSOCIATE_BUCKET_SENSIBLE is set, a weighted tree is
	 * computed over the union of both sets in the default category. The two uid sets and the tree
	 * are then written back to the pool.
	 */
	public void refreshIndexQA(Collection<Integer> qids) {
		QaPoolDao poolDao = new QaPoolDao();
		for (Integer qid : qids) {
			Pair<String, String> qaPair = poolDao.getQaPair(qid);
			Set<Integer> questionUids = new HashSet<Integer>();
			Set<Integer> answerUids = new HashSet<Integer>();

			List<SubstitutionString> subedQuestions = SubstitutionUtil
					.parallelFuzzySubstitution(SearchStrUtil.toShortPhrase(qaPair.getKey()));
			List<SubstitutionString> subedAnswers = SubstitutionUtil
					.parallelFuzzySubstitution(SearchStrUtil.toShortPhrase(qaPair.getValue()));

			for (SubstitutionString subedQuestion : subedQuestions) {
				questionUids.addAll(SubstitutionUtil.substitutedStringtoUidList(subedQuestion));
			}

			for (SubstitutionString subedAnswer : subedAnswers) {
				answerUids.addAll(SubstitutionUtil.substitutedStringtoUidList(subedAnswer));
			}

			// Stays an empty map when the flag is off, so updataQaIndex always receives a non-null
			// tree.
			Map<Integer, Double> qaTree = new HashMap<Integer, Double>();
			if (AiGlobalQA.IS_QA_ASSOCIATE_BUCKET_SENSIBLE) {
				Set<Integer> qaUids = new HashSet<Integer>(questionUids);
				qaUids.addAll(answerUids);
				qaTree = ClusterRankUtils.subMatrixWeightedByTree(qaUids, AiGlobal.CATEGORY_DEFAULT);
			}

			poolDao.updataQaIndex(qid, questionUids, answerUids, qaTree);
		}
	}
	
	/**
	 * A struct entry is marked for deletion as soon as any uid in its encoding is missing from the
	 * live uid set. The labeled continue skips that entry's remaining uids. For example, encoding
	 * "(12 (7 9))" yields 12, 7 and 9, and if 9 is gone the entry's did is deleted.
	 */
	private void cleanStructDict() 
	{
		final StructureDict structureDict = new StructureDict();
		final Collection<StructureDictEntry> structs = structureDict.findAll();
		final Set<Integer> allUids = new HashSet<Integer>(new UniNode().getAllUids());
		final Set<Integer> toDeletedDids = new HashSet<Integer>();
		
		nextStruct: for (StructureDictEntry struct : structs) {
			Collection<Integer> structUids = struct2Uids(struct.getStructEncoding());
			for (Integer uid : structUids)
			{
				if (!allUids.contains(uid)) {
					toDeletedDids.add(struct.getDid());
					continue nextStruct;
				}
			}
		}
		
		deleteStructDict(toDeletedDids);
	}
	
	public void deleteStructDict(Collection<Integer> dids) {
		// Each did is deleted through its own repository call, and this method opens no
		// transaction.
		final DictRepository dictRepo = new DictRepository();
		for (Integer did: dids) {
			dictRepo.deleteStructDict(did);
		}
	}
	
	private void cleanIndexStruct() 
	{		
		// Runs the frequency-index check in parallel across four container workers. Each
		// registered mapper receives a page index, the page size, the shared table and the live
		// uid set. QueryReducer gathers the kids to delete. The container is closed before
		// deletion starts.
		StructureFrequencyTable structureFreqTable = new StructureFrequencyTable(1);
		// One set is handed to every mapper, so it is wrapped as a synchronized set for the
		// concurrent workers.
		final Set<Integer> allUids = Collections.synchronizedSet(new HashSet<Integer>(new UniNode().getAllUids()));
		final int batchSize = 20480;
		List<Long> toDeletedKids = new ArrayList<Long>();
		
		final int shortIndexTableCount = structureFreqTable.getShortIndexStructCount();
		final int longIndexTableCount = structureFreqTable.getLongIndexStructCount();
		// The page count is based on the larger of the short and long index counts so the pages
		// cover both. For 50000 rows it is 50000 / 20480 + 1 = 3, giving page indexes 0, 1 and 2.
		final int totalCount = shortIndexTableCount > longIndexTableCount ? shortIndexTableCount : longIndexTableCount;
		final int size = totalCount / batchSize + 1;
		
		try(DataCleanContainer container = new DataCleanContainer(4)) {
            for (int i = 0; i < size; ++i) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("CLEAN_BATCH_SIZE", batchSize);
                params.put("CLEAN_BATCH_INDEX", i);
                params.put("STRUCTURE_FREQ_TABLE", structureFreqTable);
                params.put("ALL_NODE_UIDS", allUids);
                IMapper mapper = new IndexStructMapper();
                mapper.setParameters(params);
                container.registerMapper(mapper);
            }

            IReducer qaReducer = new QueryReducer();
            container.registerReducer(qaReducer);

            toDeletedKids = container.Init().running();

            if (_DEBUG_1)
                System.out.println("[DEBUG-1] The size of struct to be deleted ...  " + toDeletedKids.size());
        }
		
		deleteStructFreq(toDeletedKids);
	}
	
	public void deleteStructFreq(List<Long> kids) {
		// Deletes through the "aitmp" connection with auto-commit off. It commits whenever i %
		// 20480 == 0, which is after the first deletion (i = 0) and then after indexes 20480,
		// 40960 and so on, plus a final commit. An SQLException ends the loop, and earlier commits
		// stay.
		StructureFrequencyTable structureFreqTable = new StructureFrequencyTable(1);
		final int batchSize = 20480;
		
		try (final IConn conn = new Conn("aitmp")) {
			conn.setAutoCommit(false);
			for (int i = 0; i < kids.size(); i++) {
				structureFreqTable.deleteStructIndex(kids.get(i), conn);
				if (i % batchSize == 0) {
					conn.commit();
					if (_DEBUG_1)
						System.out.println("[DEBUG-1] Invalid structs have been deleted ... # " + i);
				}
			}
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void cleanIndexStructByList() 
	{
		// Runs the frequency-index check sequentially. It reads pages of 10240 at offset batchSize
		// * count, with count incremented after use, so the offsets run 0, 10240, 20480 and so on
		// until an empty page. An entry is kept only when all of its uids are live. Deletion
		// happens after the scan, so the offsets are read against an unchanged table.
		StructureFrequencyTable structureFreqTable = new StructureFrequencyTable(1);
		final Set<Integer> allUids = new HashSet<Integer>(new UniNode().getAllUids());
		int count = 0;
		final int batchSize = 10240;
		List<Long> toDeletedKids = new ArrayList<Long>();
				 
		try(final IConn conn = new Conn("aitmp")) {
			while (true)
			{
				List<Pair<String, Long>> structs = structureFreqTable.getAllStruct(batchSize, batchSize * count++, conn);
				if (structs.size() == 0) {
					if (_DEBUG_1)
						System.out.println("[DEBUG-1] The size of struct to be deleted ...  " + toDeletedKids.size());
					break;
				}
				
				for (Pair<String, Long> struct : structs) {										
					Collection<Integer> structUids = struct2Uids(struct.getLeft());
					if (allUids.containsAll(structUids)) continue;
					
					if (_DEBUG_2) System.out.println(structUids);
					toDeletedKids.add(struct.getRight());
					
					if (_DEBUG_2) System.out.println("[DEBUG-2] To be deleted size : " + toDeletedKids.size());
				}
				
				if (_DEBUG_1)  if (count % _PROGRESS_SIZE == 0) System.out.println("[DEBUG-1] Batch count: " + count);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		deleteStructFreq(toDeletedKids);
	}
	
	/**
	 * Follows the same paged scan as the frequency index. Each struct word is a space-separated
	 * list of dictionary ids, checked against UniDict's dids even though the set is named allUids.
	 * Words with any unknown did are deleted after the scan.
	 */
	private void cleanStructWords() 
	{
		StructWordProbTable structWordProbTable = new StructWordProbTable();
		final Set<Integer> allUids = new HashSet<Integer>(new UniDict().getAllDids());
		int count = 0;
		final int batchSize = 10240;
		List<String> toDeletedWords = new ArrayList<String>();
				 
		try(final IConn conn = new Conn("aitmp")) {
			while (true)
			{
				List<String> words = structWordProbTable.getAllStructWord(batchSize, batchSize * count++, conn);
				if (words.size() == 0) {
					if (_DEBUG_1)
						System.out.println("[DEBUG-1] The size of struct words to be deleted ...  " + toDeletedWords.size());
					break;
				}
				
				for (String word : words) {										
					Collection<Integer> wordDids = words2Dids(word);
					if (allUids.containsAll(wordDids)) continue;				
					if (_DEBUG_2) System.out.println(wordDids);
					toDeletedWords.add(word);					
					if (_DEBUG_2) System.out.println("[DEBUG-2] To be deleted size : " + toDeletedWords.size());
				}
				
				if (_DEBUG_1)  if (count % _PROGRESS_SIZE == 0) System.out.println("[DEBUG-1] Batch count: " + count);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		deleteStructWord(toDeletedWords);
	}
	
	public void deleteStructWord(List<String> words) {
		StructWordProbTable structWordProbTable = new StructWordProbTable();
		// The commit rule matches deleteStructFreq: commit at i = 0 and at every multiple of
		// 10240, then a final commit. An SQLException stops the remaining deletes.
		final int batchSize = 10240;
		
		try (final IConn conn = new Conn("aitmp")) {
			conn.setAutoCommit(false);
			for (int i = 0; i < words.size(); i++) {
				structWordProbTable.deleteStructWord(words.get(i), conn);
				if (i % batchSize == 0) {
					conn.commit();
					if (_DEBUG_1)
						System.out.println("[DEBUG-1] Invalid struct words have been deleted ... # " + i);
				}
			}
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void cleanStructNodes() 
	{
		// Follows the same paged scan over struct node entries. Each entry is a space-separated
		// list of node uids, parsed with words2Dids and checked against UniNode's live uids.
		StructNodeFreqTable structNodeFreqTable = new StructNodeFreqTable();
		final Set<Integer> allUids = new HashSet<Integer>(new UniNode().getAllUids());
		int count = 0;
		final int batchSize = 10240;
		List<String> toDeletedNodes = new ArrayList<String>();
				 
		try(final IConn conn = new Conn("aitmp")) {
			while (true)
			{
				List<String> nodes = structNodeFreqTable.getAllStructNode(batchSize, batchSize * count++, conn);
				if (nodes.size() == 0) {
					if (_DEBUG_1)
						System.out.println("[DEBUG-1] The size of struct nodes to be deleted ...  " + toDeletedNodes.size());
					break;
				}
				
				for (String node : nodes) {										
					Collection<Integer> nodeNids = words2Dids(node);
					if (allUids.containsAll(nodeNids)) continue;				
					if (_DEBUG_2) System.out.println(nodeNids);
					toDeletedNodes.add(node);					
					if (_DEBUG_2) System.out.println("[DEBUG-2] To be deleted size : " + toDeletedNodes.size());
				}
				
				if (_DEBUG_1)  if (count % _PROGRESS_SIZE == 0) System.out.println("[DEBUG-1] Batch count: " + count);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		deleteStructNode(toDeletedNodes);
	}
	
	public void deleteStructNode(List<String> nodes) {
		StructNodeFreqTable structNodeFreqTable = new StructNodeFreqTable();
		// Commits at i = 0 and at every multiple of 10240, with a final commit after the loop.
		final int batchSize = 10240;
		
		try (final IConn conn = new Conn("aitmp")) {
			conn.setAutoCommit(false);
			for (int i = 0; i < nodes.size(); i++) {
				structNodeFreqTable.deleteStructNode(nodes.get(i), conn);
				if (i % batchSize == 0) {
					conn.commit();
					if (_DEBUG_1)
						System.out.println("[DEBUG-1] Invalid struct nodes have been deleted ... # " + i);
				}
			}
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits on single spaces and skips the empty pieces that repeated spaces produce. For
	 * example, "3  15" splits to "3", "" and "15" and yields [3, 15]. A non-numeric token throws
	 * NumberFormatException.
	 */
	private Collection<Integer> words2Dids(String word) 
	{
		String[] dids = word.split(" ");
		List<Integer> result = new ArrayList<Integer>();
		
		for (String did: dids) 
			if (did.trim().length() > 0)
				result.add(Integer.parseInt(did));		
								
		return result;
	}
	
	private Collection<Integer> struct2Uids(String struct) 
	{
		// Parentheses become spaces and whitespace runs collapse to one space. "(12 (7 9))"
		// becomes " 12 7 9 ", which splits to "", "12", "7" and "9". The leading empty token is
		// skipped, giving [12, 7, 9].
		String[] uids = struct.replaceAll("\\(", " ").replaceAll("\\)", " ").replaceAll("\\s+", " ").split(" ");
		List<Integer> result = new ArrayList<Integer>();
		
		for (String uid: uids) 
			if (uid.trim().length() > 0)
				result.add(Integer.parseInt(uid));		
								
		return result;
	}


	@WebMethod
	public String getDictAlias() {
		// Joins the aliases with commas and no trailing separator, so ["a", "b"] becomes "a,b" and
		// an empty list becomes "".
		final StringBuilder sb = new StringBuilder();
		final List<String> aliases = new SubDict().getTableAlias();
		for (int i = 0; i < aliases.size(); ++i) {
			sb.append(aliases.get(i));
			if (i < aliases.size() - 1) {
				sb.append(",");
			}
		}

		return sb.toString();
	}


	@WebMethod
	public String getNodeTableAliasByCategory(String category) {
		// Uses the same comma join as getDictAlias, over the node table aliases of the category.
		final StringBuilder sb = new StringBuilder();
		final List<String> aliases = BaseNode.getAliases(category);
		for (int i = 0; i < aliases.size(); ++i) {
			sb.append(aliases.get(i));
			if (i < aliases.size() - 1) {
				sb.append(",");
			}
		}

		return sb.toString();
	}	


	@WebMethod
	public String unindexDictInit(String alias) {
		// Returns DictIndexUtils' result for the alias unchanged.
		return DictIndexUtils.unindexDictInit(alias);
	}


	@WebMethod
	public String zindexDictInit(String alias) {
		return DictIndexUtils.zindexDictInit(alias);
	}


	@WebMethod
	public String addUserDictWords(String json) {
		// The JSON array is read into a set, so duplicate words are processed once. Words that the
		// dictionary bound over "*" already maps to a positive id are skipped. Chinese words go to
		// UserCh and all others to UserEn. The first negative id returns "failure", and words
		// stored before it remain.
		final Gson gson = new Gson();
		final Type type = new TypeToken<HashSet<String>>() {
		}.getType();
		final Set<String> words = gson.fromJson(json, type);
		final DictRepository dictRepo = new DictRepository();
		AiTextDictionary checkDict = dictRepo.bind("*", new String[]{});

		for (String word : words) {
			// Only an id greater than 0 counts as already known. An id of 0 or less makes the word
			// get added.
			if (0 < checkDict.getId(word)) continue;
			int did = -1;

			if (StringUtils.isChinese(word)) {
				did = dictRepo.dict("UserCh").putWord(word);
			} else {
				did = dictRepo.dict("UserEn").putWord(word);
			}

			if (did < 0) return "failure";
		}

		return "success";
	}


	@WebMethod
	public String getWordsInNode(String json) {
		// Reads a JSON array of words and returns BaseNode's map from each word to its list as
		// JSON.
		final Gson gson = new Gson();
		final Type type = new TypeToken<HashSet<String>>() {
		}.getType();
		final Set<String> words = gson.fromJson(json, type);

		// 得到关键词集合列表
		final Map<String, List<String>> wordMap = BaseNode.getWordsInNode(words);
		return gson.toJson(wordMap);
	}

	/**
	 * The pattern is compiled on every call. matches() requires the whole string to be digits, so
	 * "", "-1" and " 5" all fail.
	 */
	private boolean checkRegex(String uid) {
		Pattern pattern = Pattern.compile("[0-9]+");
		Matcher matcher = pattern.matcher(uid);
		return matcher.matches();
	}


	/**
	 * Returns -1 for input that fails the digit check. A digit string too large for an int, such
	 * as "99999999999", passes the regex but makes Integer.parseInt throw NumberFormatException.
	 */
	private int checkUid(String uid) {
		boolean valid = checkRegex(uid);
		int nid = -1;
		if (!valid) {
			return nid;
		}

		nid = Integer.parseInt(uid);
		return nid;
	}

	@WebMethod
	public String getMaxNid() {
		String returnStr = null;

		// The maximum index comes from a fresh CommandNode.
		int maxNid = new CommandNode().getMaxIndex();
		returnStr = String.valueOf(maxNid);
		return returnStr;
	}


	@WebMethod
	public String getCategories() {

		final SubCategory subCat = new SubCategory();
		// Serializes every CategoryInfo with Gson.
		final Collection<CategoryInfo> catInfo = subCat.getCategories();

		return new Gson().toJson(catInfo);
	}

	@WebMethod
	public String getCategorieName(int cid) {
		// An unknown cid is logged and answered with AiGlobal.CATEGORY_DEFAULT instead of an
		// error.
		String result = AiGlobal.CATEGORY_DEFAULT;

		final SubCategory subCat = new SubCategory();
		final CategoryInfo catInfo = subCat.getCategorieById(cid);

		if (catInfo == null) {
			System.out.println("[Invalid]  cid@UniService = " + cid);
		} else {
			result = catInfo.getName();
		}

		return result;
	}

	@WebMethod
	public String addCategory(String name, String desc, String categoryClass) {
		String returnStr = null;

		// A code greater than 1 is returned as its number, and -4, -1 and -8 map to fixed
		// messages. Any other code, such as 0 or 1, leaves the result null.
		final int statusCode = BaseNode.addCategory(name, desc, categoryClass);
		if (statusCode > 1) {
			returnStr = Integer.toString(statusCode);
		} else if (statusCode == -4) {
			returnStr = " 添加失败！";
		} else if (statusCode == -1) {
			returnStr = " 操作目标不存在！ ";
		} else if (statusCode == -8) {
			returnStr = " 已经存在！";
		}

		return returnStr;
	}


	@WebMethod
	public String duplicateCategory(String name, String desc, String categoryClass, String template) {
		// Returns the raw status code from duplicateCategory.
		final int statusCode = BaseNode.duplicateCategory(name, desc, categoryClass, template);
		return Integer.toString(statusCode);
	}


	@WebMethod
	public String duplicateCategoryInstance(String name) {
		// Delegates to the shared categoryInstanceService and returns its status code as text.
		final int statusCode = categoryInstanceService.addCategoryInstance(name);
		return Integer.toString(statusCode);

	}


	@WebMethod
	public String deleteCategoryInstance(int instanceId) {
		final int statusCode = categoryInstanceService.deleteCategoryInstance(instanceId);
		return Integer.toString(statusCode);
	}

	
	@WebMethod
	public String deleteCategory(String name) {
		String returnStr = null;

		// Maps 3, -10 and -1 to fixed messages. Any other code returns null.
		final int statusCode = BaseNode.deleteCategory(name);
		if (statusCode == 3) {
			returnStr = " 删除成功！ ";
		} else if (statusCode == -10) {
			returnStr = " 删除失败！";
		} else if (statusCode == -1) {
			returnStr = " 操作目标不存在！ ";
		}

		return returnStr;
	}
	

	@WebMethod
	public String deleteCategoryById(int cid) {
		// Unlike deleteCategory by name, this returns the raw status code.
		final int statusCode = BaseNode.deleteCategory(cid);
		return Integer.toString(statusCode);
	}
	

	@WebMethod
	public String mergeCategory(String category, String categoryMerged) {
		String returnStr = null;

		// Maps 4, -11 and -1 to fixed messages. Any other code returns null.
		final int statusCode = BaseNode.mergeCategory(category, categoryMerged);
		if (statusCode == 4) {
			returnStr = " 合并成功！ ";
		} else if (statusCode == -11) {
			returnStr = " 合并失败！ ";
		} else if (statusCode == -1) {
			returnStr = " 操作目标不存在！ ";
		}

		return returnStr;
	}


	@WebMethod
	public String addNodeCategory(String subID, String category) {
		String returnStr = null;

		// Here success is exactly 1, unlike addCategory, and -4, -1 and -8 map to messages. Other
		// codes return null.
		final int statusCode = BaseNode.addNodeCategory(subID, category);
		if (statusCode == 1) {
			returnStr = " 添加成功！";
		} else if (statusCode == -4) {
			returnStr = " 添加失败！";
		} else if (statusCode == -1) {
			returnStr = " 操作目标不存在！ ";
		} else if (statusCode == -8) {
			returnStr = " 已经存在！";
		}

		return returnStr;
	}


	@WebMethod
	public String deleteNodeCategory(String subID, String category) {
		String returnStr = null;

		// Maps 3, -10 and -1 to fixed messages. Other codes return null.
		final int statusCode = BaseNode.deleteNodeCategory(subID, category);
		if (statusCode == 3) {
			returnStr = " 删除成功！ ";
		} else if (statusCode == -10) {
			returnStr = " 删除失败！";
		} else if (statusCode == -1) {
			returnStr = " 操作目标不存在！ ";
		}

		return returnStr;
	}


	@WebMethod
	public String updateNodeCategory(String subID, String oldCategory, String newCategory) {
		String returnStr = null;

		// Maps 2, -9 and -1 to fixed messages. Other codes return null.
		final int statusCode = BaseNode.updateNodeCategory(subID, oldCategory, newCategory);
		if (statusCode == 2) {
			returnStr = " 修改成功！";
		} else if (statusCode == -9) {
			returnStr = " 修改失败！";
		} else if (statusCode == -1) {
			returnStr = " 操作目标不存在！ ";
		}

		return returnStr;
	}


	@WebMethod
	public String getAttrNamesByNid(String json) {
		final Gson gson = new Gson();
		final Type type = new TypeToken<ArrayList<Integer>>() {
		}.getType();
		// Reads a JSON array of node ids. Gson writes the Integer map keys of the result as JSON
		// strings.
		final List<Integer> nids = gson.fromJson(json, type);
		
		final Map<Integer, List<String>> attrNames = BaseNode.getAttrNamesByNid(nids);
		return gson.toJson(attrNames);
	}


	@WebMethod
	public String getAttrNameSet(String json) {
		final Gson gson = new Gson();
		final Type type = new TypeToken<ArrayList<Integer>>() {
		}.getType();
		// Returns the set of attribute names across all of the given nodes, as a JSON array.
		final List<Integer> nids = gson.fromJson(json, type);
		
		final Set<String> attrNames = BaseNode.getAttrNameSet(nids);
		return gson.toJson(attrNames);
	}
	
	// {"child_weight": "46", "child_uid": "120", "parent_weight": "12", "parent_uid": "1654", "edge_direction": "1", "target_aspect": "naught_edge"}
	@WebMethod
	public String addOrIncrementEdge(String json) {
		// Every weight and uid field goes through Integer.parseInt, so a missing or non-numeric
		// value throws NumberFormatException. The edge is built with uid -1 and its own weight
		// attributes set to 1. The parsed weights are passed separately to the repository. If an
		// IOException occurs, the result stays null and the response is the JSON literal null.
		final Gson gson = new Gson();
		final Type type = new TypeToken<Map<String, String>>() {}.getType();
		final Map<String, String> data = gson.fromJson(json, type);
		
		final int parentUid = Integer.parseInt(data.get("parent_uid"));
		final int childUid = Integer.parseInt(data.get("child_uid"));
		final int parentWeight = Integer.parseInt(data.get("parent_weight"));
		final int childWeight = Integer.parseInt(data.get("child_weight"));
		final EdgeDirection edgeDirection = EdgeDirection.parseString(data.get("edge_direction"));
		final String targetAspect = data.get("target_aspect");
		
		final EdgeData edge = new EdgeData(-1, parentUid, childUid, edgeDirection);
		edge.set("parent_weight", 1);
		edge.set("child_weight", 1);
		
		final EdgeRepository edgeRepo = new EdgeRepository();
		Pair<Integer, Boolean> result = null;
		try {
			result = edgeRepo.addOrIncrementEdge(targetAspect, edge, parentWeight, childWeight);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return gson.toJson(result);
	}
	
	@WebMethod
	public String incrementEdgeBetween(String json) {
		// Uses the same field parsing as addOrIncrementEdge. If an IOException occurs, the empty
		// default list is serialized, so the response is "[]".
		final Gson gson = new Gson();
		final Type type = new TypeToken<Map<String, String>>() {}.getType();
		final Map<String, String> data = gson.fromJson(json, type);
		
		final int parentUid = Integer.parseInt(data.get("parent_uid"));
		final int childUid = Integer.parseInt(data.get("child_uid"));
		final int parentWeight = Integer.parseInt(data.get("parent_weight"));
		final int childWeight = Integer.parseInt(data.get("child_weight"));
		
		final EdgeRepository edgeRepo = new EdgeRepository();
		Collection<Integer> result = new ArrayList<Integer>();
		try {
			result = edgeRepo.incrementEdgeBetween(parentUid, childUid, parentWeight, childWeight);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return gson.toJson(result);
	}

}
