/*
 * Static client for a remote graph-data service. Each method packs its arguments into an Object[]
 * in the order the remote operation expects. It sends that array through the one shared
 * AiServiceCall with an operation name and an endpoint constant from AiServiceInfo. Most methods
 * return element 0 of the String[] reply. findVertex and findEdge return the whole array, and
 * addVertices parses element 0 as XML into a list. The class keeps no client-side state besides
 * the shared caller.
 */
package ai.client;

import ai.utils.AiServiceXMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jdom.JDOMException;

public class UniServiceCall {
	/**
	 * One caller shared by every method and every thread using this class; no shown code reassigns
	 * it.
	 */
	private static AiServiceCall packageCall = new AiServiceCall();

	/**
	 * 创建点
	 *
	 * @param datasetName 表名
	 * @param vertexData
	 *            点数据
	 *
	 * @return 服务返回的第一个值
	 */
	public static String addVertex(String datasetName, String vertexData) {
		String returnStr = "uid";

		Object[] params = { datasetName, vertexData };
		// Only the first reply element is kept; if callWS yields null or an empty array, this
		// indexing throws instead of returning null, and the same holds for every method that
		// takes [0].
		returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "addVertex", params)[0];

		return returnStr;
	}

	/**
	 * 关联点
	 *
	 * @param uid
	 * @param vertexData
	 *
	 * @return 服务返回的第一个值
	 */
	public static String setVertex(String uid, String vertexData) {
		String returnStr = null;

		Object[] params = { uid, vertexData };
		returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "setVertex", params)[0];

		return returnStr;
	}

	/**
	 * 获取点信息
	 *
	 * @param uid
	 *
	 * @return 服务返回的第一个值
	 */
	public static String getVertex(String uid) {
		String returnStr = null;

		Object[] params = { uid };
		returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "getVertex", params)[0];

		return returnStr;
	}
	/**
	 * 按号查点
	 *
	 * @param vertexKey
	 *            表名或快速属性关键字
	 *
	 * @return
	 */
	public static String[] findVertex(String vertexKey) {
		String[] returnStr={"uid1","uid2"};

		Object[] params = { vertexKey };
		// The whole reply array is returned, so the caller gets every uid the service sends back
		// and must itself handle a null reply.
		returnStr = packageCall.callWS(AiServiceInfo.WSUiUrl, "findVertex", params);

		return returnStr;
	}
	/**
	 * 增加关联线
	 *
	 * @param datasetName
	 *            表名
	 * @param edgeXML
	 *
	 * @return
	 */
	public static String AddEdge(String datasetName, String edgeXML) {
		String returnStr = null;

		Object[] params = { datasetName, edgeXML };
		returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "addEdge", params)[0];

		return returnStr;
	}

	/**
	 * 设置关联边
	 *
	 * @param uid
	 * @param uid1
	 * @param uid2
	 *
	 * @return
	 */
	public static String setEdge(String uid, String uid1, String uid2) {
		String returnStr = "-1";

		// uid1 and uid2 are concatenated as they are, without escaping: uid1 "5" and uid2 "9" give
		// <edge><parent_uid>5</parent_uid><child_uid>9</child_uid></edge>, so the ids must not
		// contain XML markup characters.
		Object[] params = { uid, "<edge><parent_uid>" + uid1 + "</parent_uid><child_uid>" + uid2 + "</child_uid></edge>" };

		returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "setEdge", params)[0];

		return returnStr;
	}

	/**
	 * 获取边信息
	 *
	 * @param uid
	 *
	 * @return
	 */
	public static String getEdge(String uid) {
		String returnStr = null;

		Object[] params = { uid };
		returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "getEdge", params)[0];

		return returnStr;
	}

	/**
	 * 查找边
	 *
	 * @param comments
	 * @return
	 */
	public static String[] findEdge(String comments) {
		String returnStr[] = null;

		Object[] params = { comments };
		// Returns the full reply array rather than its first element.
		returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "findEdge", params);

		return returnStr;
	}

	/**
	 * 新建集合
	 *
	 * @param datasetName
	 * @param values
	 */
	public static String addSet(String datasetName, String[] values) {
		String returnStr = null;
		// The values array travels as a single parameter; the caller does not split it into
		// separate arguments.
		Object[] params = { datasetName, values };
		returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "defineSet", params)[0];
		return returnStr;
	}


	/**
	 * 批量定义点
	 *
	 * @param dataset
	 * @param vertexData
	 */
	public static List<String> addVertices(String dataset, String[] vertexData) {
		String result = null;
		Object[] params = { dataset, vertexData };
		// The first reply element is expected to be an XML document listing the created vertices.
		result = packageCall.callWS(AiServiceInfo.WSUniUrl, "addVertices", params)[0];
		List<String> returnVal = new LinkedList<String>();
		try {
			// If parsing throws, the exception is printed and the empty LinkedList created above
			// is returned, so a parse failure looks like a result with no vertices.
			returnVal = AiServiceXMLUtils.xml2Iterable(result);
			System.out.println("Result Val Size:" + returnVal.size());
		} catch (JDOMException | IOException e) {
			e.printStackTrace();
		}
		return returnVal;
	}
	/**
	 * 混合体的描述
	 * @param dataset
	 * @param nodeData
	 * @param edges
	 * @return
	 */
	public static String defineHybrid( String dataset, String nodeData, String[] edges){
		String returnStr=null;
		// The edges array is sent as one parameter after dataset and nodeData.
		Object[] params = {dataset,nodeData, edges};
		returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "defineHybrid", params)[0];
		return returnStr;
	}

	public static String getVertexByName( String dataset, String name){
		String returnStr=null;
		Object[] params = {dataset,name};
		returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "getVertexByName", params)[0];
		return returnStr;
	}


	public static String addEdges(String dataset, String[] edgeDatas){
		String returnStr=null;
		Object[] params = {dataset, edgeDatas};
		returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "addEdges", params)[0];
		return returnStr;
	}

	public static String removeDuplicateNode(String table){
		Object[] params = {table};
		String returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "removeDuplicateNode",params)[0];
		return returnStr;
	}

	public static String getDictAlias(){
		// An empty array calls the remote operation with no arguments.
		Object[] params = {};
		String returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "getDictAlias",params)[0];

		return returnStr;
	}

	public static String getNodeTableAliasByCategory(String category){
		Object[] params = {category};
		String returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "getNodeTableAliasByCategory",params)[0];

		return returnStr;
	}

	public static String unindexDictInit(String alias) {
		Object[] params = {alias};
		String returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "unindexDictInit",params)[0];
		return returnStr;
	}

	public static String zindexDictInit(String alias) {
		Object[] params = {alias};
		String returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "zindexDictInit",params)[0];
		return returnStr;
	}

	public static String addAspect(String alias, String tableName, String className, String relationId){
		Object[] params = {alias, tableName, className, relationId};
		String returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "addAspect",params)[0];
		return returnStr;
	}

	public static String getAspectNames(String category){
		Object[] params = {category};
		String returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "getAspectAlias",params)[0];
		return returnStr;
	}

	public static String getAspectAliasByRelation(Collection<Integer> rids){

		// Each Integer becomes its decimal text, so rids {3, 12} are sent as ["3", "12"]; an empty
		// collection sends an empty array.
		List<String> ids = new ArrayList<>();
		for( Integer i : rids){
			ids.add( i.toString());
		}
		// The ids go as one String[] argument, in the collection's iteration order. A null element
		// throws NullPointerException at toString.
		String returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "getAspectAliasByRelation",new Object[]{ids.toArray(new String[0])})[0];
		return returnStr;
	}

	public static String addUserDictWords(String json) {
		Object[] params = {json};
		String returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "addUserDictWords", params)[0];
		return returnStr;
	}

	public static String getWordsInNode(String json) {
		Object[] params = {json};
		String returnStr = packageCall.callWS(AiServiceInfo.WSUniUrl, "getWordsInNode", params)[0];
		return returnStr;
	}
}
