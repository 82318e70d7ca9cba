/*
 * Static helpers that move relational rows into a graph service reached through UniServiceCall.
 * doConversion turns result rows into XML node documents, adds them as vertices and maps key
 * values to returned UIDs; map2XML and nodeXML2Map convert between flat maps and XML. Edges are
 * sent at once by addSingleEdge, or queued in addEdgeBuffer by addEdgeBatch until
 * executeAddEdgeBatch sends one call per dataset. ids2SQL builds IN clauses for the ID lookups,
 * and prepareForMigration rewrites ld_error_details columns in one transaction.
 */
package ai.client.migrate.abbr;

import ai.client.UniServiceCall;
import ai.client.migrate.DBUtils;
import ai.utils.Pair;
import ai.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class DatabaseHelper {

	private static boolean _DEBUG_1 = false;// print exceptions for jdom
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;

	static {
		// The static initializer turns this flag on, so nodeXML2Map prints stack traces for parse
		// failures.
		_DEBUG_1 = true;
	}

	protected static ExecutorService executor = Executors.newFixedThreadPool(3);
	protected static ExecutorService uniServiceCaller = Executors.newSingleThreadExecutor();
	/**
	 * Edge XML strings keyed by dataset, in insertion order; executeAddEdgeBatch reads them
	 * without clearing the map.
	 */
	protected static Map<String, List<String>> addEdgeBuffer = new HashMap<String, List<String>>();
	/**
	 * Used only when addEdgeBatch fails, so it must be assigned before such a failure.
	 */
	protected static PrintStream errorLog;

	@SuppressWarnings("unused")
	public static List<Integer> arguments2List(String[] ids) {
		List<Integer> result = new LinkedList<Integer>();
		for (String idText : ids) {
			result.add(Integer.parseInt(idText));
		}
		return result;
	}

	@SuppressWarnings("unused")
	public static Map<String, String> doConversion(String dataset, List<Pair<String, String>> 
	                                          nameMapping, ResultSet results, 
			String valueField, Abbreviator nameAbbreviator, Abbreviator descAbbreviator)
					throws SQLException {
		XMLOutputter out = new XMLOutputter(Format.getCompactFormat());
		Set<String> repeatSet = new HashSet<>();
		Map<String, String> value2UID = new HashMap<String, String>();

		List<String> vertexData = new LinkedList<>();
		List<String> valueData = new LinkedList<>();
		
		
		// Each row becomes one node element with a child per mapped column whose value is
		// non-null, after cleaning and, for name and desc tags, abbreviation.
		while (results.next()) {
			Element node = new Element("node");
			Document doc = new Document(node);
			boolean repeat = false;
			// The row's first valueField value keys its node; null when it has none.
			String key = null;

			for (Pair<String, String> e : nameMapping) { //name - tag name pairs
				String value = results.getString(e.getPA()); //Col name for name tags
				if (value != null) {
					value = cleanXML(value);
					if (e.getPB().equals("name")) {
						value = nameAbbreviator.abbreviate(value, results);
					}
					if (e.getPB().equals("desc")) {
						value = descAbbreviator.abbreviate(value, results);
					}
					
					// Duplicates are checked on the abbreviated value; a repeated valueField value
					// drops the whole row, including children already added.
					if (e.getPB().equals(valueField)) { //e.getPB() = tag name
						if (repeatSet.contains(value)) {
							repeat = true;
							break;
						}
						if (key == null) {
							key = value;
						}
						repeatSet.add(value);
					}
					Element part = new Element(e.getPB());
					part.setContent(new CDATA(value));
					doc.getRootElement().addContent(part);
				}
			}
			if (repeat) {
				continue;
			}
			// vertexData and valueData grow together, so index i in the service reply matches
			// both; key stays null when no valueField column was non-null.
			String toAdd = out.outputString(doc);
			vertexData.add(toAdd);
			valueData.add(key);
		}
			

			List<String> callReturn = UniServiceCall.addVertices(dataset,
					vertexData.toArray(new String[] {}));
			for (int i = 0; i < callReturn.size(); i++) {
				// A reply starting with "-" is an error code and that row gets no map entry; any
				// other reply is the new UID.
				if (callReturn.get(i).startsWith("-")) {
					System.out.println("Error Code:" + callReturn.get(i));
					System.out.println("Value:" + vertexData.get(i));
				} else {
					value2UID.put(valueData.get(i), callReturn.get(i));
				}

			}
		return value2UID;
	}

	public static String cleanXML(String dirtyXMLString) { //Remove control characters and surrounding whitespace
		return dirtyXMLString.replaceAll("[\\p{Cntrl}&&[^\\r\\n\\t]]", "").trim();
	}

	@SuppressWarnings("resource")
	public static String map2XML(String type, Map<String, ?> input) {
		Document doc = new Document();
		Element root = new Element(type);
		doc.setRootElement(root);
		for (Map.Entry<String, ?> e : input.entrySet()) {
			Element element = new Element(e.getKey());
			if (e.getValue() != null) {
				element.setContent(new CDATA(e.getValue().toString()));
			}
			root.addContent(element);
		}
		XMLOutputter out = new XMLOutputter(Format.getCompactFormat());
		return out.outputString(doc);
	}

	/**
	 * Each direct child of the root maps its name to its full text value; a repeated name keeps
	 * the last value, and a parse error leaves the map with whatever was already collected.
	 */
	public static Map<String, String> nodeXML2Map(String xml) {
		Map<String, String> map = new HashMap<>();
		try {
			SAXBuilder saxBuilder = new SAXBuilder();
			// reject DOCTYPE declarations to prevent external entity resolution
			saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			StringReader reader = new StringReader(xml);
			InputSource source = new InputSource(reader);
			Document document = saxBuilder.build(source);
			org.jdom.Element element = document.getRootElement();
			List<org.jdom.Element> list = element.getChildren();

			for (org.jdom.Element ele : list) {
				map.put(ele.getName(), ele.getValue());
			}
		} catch (Exception e) {
			if (_DEBUG_1) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * The reply "-1" or any exception yields ""; a node without a UID child yields null.
	 */
	public static String getUidByName(String dataset, String name) {
		String uid = "";
		try {
			String xml = UniServiceCall.getVertexByName(dataset, name);
			if (!"-1".equals(xml)) {
				Map<String, String> map = nodeXML2Map(xml);
				uid = map.get("UID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uid;
	}

	/**
	 * Writes the map with Java serialization, replacing the file; non-serializable contents fail
	 * with an IOException that is only printed, after "Migrated" has already been logged.
	 */
	public static void saveMap2File(File f, Map<?, ?> map) {
		System.out.println("Migrated:" + f.getName());
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(map);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first non-null column among attributes, in the given order, cleaned; null when
	 * all are null or the array is empty.
	 */
	public static String getAttribute(String[] attributes, ResultSet rs) throws SQLException {
		String result = null;
		for (String s : attributes) {
			result = rs.getString(s);
			if (result != null) {
				return cleanXML(result);
			}
		}
		return null;
	}

	public static String ids2SQL(Iterable<Integer> ids) {
		return ids2SQL(ids, "bit_id");
	}

	/**
	 * For ids 3 and 7 the trailing comma is removed and ")" appended, giving " AND bit_id IN
	 * (3,7)"; at least one id is expected, and callers put it after "WHERE 1=1".
	 */
	public static String ids2SQL(Iterable<Integer> ids, String column) {
		StringBuilder sb = new StringBuilder(" AND " + column + " IN (");
		for (Integer i : ids) {
			sb.append(i).append(",");
		}
		sb.deleteCharAt(sb.length() - 1).append(")");
		return sb.toString();
	}

	/**
	 * Both weights are 1 and desc joins the two data strings abbreviated to 2450 each around
	 * direction; the edge is sent at once and the service reply returned.
	 */
	protected static String addSingleEdge(String dataset, String parentUID, String childUID, String parentData,
			String childData, String direction) {
		Map<String, Object> edgeParam = new HashMap<>();
		edgeParam.put("direction", direction);
		edgeParam.put("parent_uid", parentUID);
		edgeParam.put("child_uid", childUID);
		edgeParam.put("parent_weight", 1);
		edgeParam.put("child_weight", 1);
		edgeParam.put("desc", StringUtils.abbreviate(parentData, 2450) + direction
				+ StringUtils.abbreviate(childData, 2450));
		String xmlParam = map2XML("edge", edgeParam);
		String uid = UniServiceCall.AddEdge(dataset, xmlParam);
		return uid;
	}

	/**
	 * Builds the same edge XML as addSingleEdge but only queues it under dataset; a failure is
	 * printed and the parameters written to errorLog.
	 */
	protected static void addEdgeBatch(String dataset, String parentUID, String childUID, String parentData,
			String childData, String direction) {
		Map<String, Object> edgeParam = new HashMap<>();
		edgeParam.put("direction", direction);
		edgeParam.put("parent_uid", parentUID);
		edgeParam.put("child_uid", childUID);
		edgeParam.put("parent_weight", 1);
		edgeParam.put("child_weight", 1);
		edgeParam.put("desc", StringUtils.abbreviate(parentData, 2450) + direction
				+ StringUtils.abbreviate(childData, 2450));
		try {
			String xmlParam = map2XML("edge", edgeParam);
			if (!addEdgeBuffer.containsKey(dataset)) {
				addEdgeBuffer.put(dataset, new LinkedList<>());
			}
			addEdgeBuffer.get(dataset).add(xmlParam);
		} catch (Throwable e) {
			e.printStackTrace();
			errorLog.println(edgeParam);
		}
	}

	/*
	 * Process level, severity, symptoms columns
	 * */
	protected static void prepareForMigration() throws SQLException {
		Connection conn = DBUtils.getConnection();
		try {
			conn.setAutoCommit(false);
			// The order matters: numeric severities move to level first, so the next update moves
			// only non-numeric severities into symptoms. The determination update then overwrites
			// symptoms with action, and errormessage is cleared last, wherever symptoms is now
			// set.
			conn.createStatement().executeUpdate("update ld_error_details set level = severity, severity = null where severity REGEXP '^[0-9]+$'");
			conn.createStatement().executeUpdate("update ld_error_details set symptoms = severity, severity = null where severity is not null and type is not null");
			conn.createStatement().execute("update ld_error_details set symptoms=remark, remark = null where note is not null and remark is not null");
			conn.createStatement().execute("update ld_error_details set symptoms = action, "
					+ "action = determination, solution = response, response = null, determination = null where "
					+ "determination is not null");
			conn.createStatement().execute("update ld_error_details set errormessage = null where errormessage is not null and symptoms is not null");
			conn.commit();
		} catch (SQLException e) {
			// Any failed statement rolls back all earlier ones before the exception is rethrown,
			// and the connection is closed in every case.
			conn.rollback();
			throw e;
		} finally {
			conn.close();
		}
	}

	/**
	 * One prod_id per matching bitmap row, in database order, not in the order of the ids given.
	 */
	protected static List<Integer> bitID2ProductID(Iterable<Integer> bitID, Connection conn) throws SQLException {
		String sql = "SELECT prod_id FROM ld_error_bitmap WHERE 1=1" + ids2SQL(bitID, "id");
		ResultSet rs = conn.createStatement().executeQuery(sql);
		List<Integer> result = new LinkedList<Integer>();
		while (rs.next()) {
			result.add(rs.getInt("prod_id"));
		}
		return result;
	}

	protected static List<String> prodID2ProdNames(Iterable<Integer> prod_id, Connection conn) throws SQLException {
		String sql = "SELECT prod_name FROM ld_product WHERE 1 = 1" + ids2SQL(prod_id, "prod_id");
		ResultSet rs = conn.createStatement().executeQuery(sql);
		List<String> result = new LinkedList<String>();
		while (rs.next()) {
			// A null prod_name would throw NullPointerException in cleanXML.
			result.add(cleanXML(rs.getString("prod_name")));
		}
		return result;
	}

	protected static void executeAddEdgeBatch() {
		for (Map.Entry<String, List<String>> e : addEdgeBuffer.entrySet()) {
			// All queued edges for a dataset go in one call, and a reply starting with "-" marks
			// the whole batch as failed.
			String result = UniServiceCall.addEdges(e.getKey(), e.getValue().toArray(new String[] {}));
			if (result.startsWith("-")) {
				System.out.println("Failed to insert " + e.getKey() + ":" + e.getValue());
			}
		}
	}
}
