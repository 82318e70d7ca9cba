/*
 * Registers a tagged node table in category AiGlobal._CATEGORIES[3] and adds four vertices joined
 * by thyroid_relation edges. It then builds the category's cluster ranks and checks SmaService's
 * operations over SOAP and its two handlers directly. setUp records what already existed: rank
 * folders, the category row, the element node table and the element_attribute aspect. tearDown
 * then removes only what the tests added and moves any set-aside ranks back. The service is
 * published lazily by diag, which each test calls first, so url is set whichever test runs first.
 */
package ai.service;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.aspect.BaseAspect;
import ai.bizs.sma.dao.SettingsDao;
import ai.bizs.sma.entity.ElementCounter;
import ai.bizs.sma.handlers.DefaultHandler;
import ai.bizs.sma.handlers.SettingHandler;
import ai.client.AiServiceCall;
import ai.client.migrate.ClusterRankInit;
import ai.utils.AiGlobal;
import ai.utils.XmlUtil;

import com.google.gson.Gson;


import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SmaService's log and configuration diagnosis through the published service, and its handlers.
 */
class SmaDiagnosisTest {

	/**
	 * The per-run suffix of the node alias and of its table name.
	 */
	static final String TAG = "sma" + System.nanoTime();
	static final String CATEGORY = AiGlobal._CATEGORIES[3];
	/** A prefix of Chinese numerals, so that the names are keywords of their own. */
	static final String P;
	static {
		StringBuilder sb = new StringBuilder();
		// Takes the last nine digits of the clock and maps each to a numeral by its value; for
		// example, the digits 3, 0, 7 give 叁零柒.
		String digits = String.valueOf(System.nanoTime());
		for (char c : digits.substring(digits.length() - 9).toCharArray()) {
			sb.append("零壹贰叁肆伍陆柒捌玖".charAt(c - '0'));
		}
		P = sb.toString();
	}
	static final String TABLE = "ai_node_" + TAG;
	/**
	 * The UID of each of the four names without P. collect uses it to check every tree node.
	 */
	static final Map<String, Integer> uid = new HashMap<>();
	/**
	 * UIDs of the element vertices made by the handler test. tearDown deletes them together with
	 * the named ones.
	 */
	static final List<Integer> elements = new ArrayList<>();
	static final UniService uni = new UniService();
	static File rank;
	static File saved;
	static boolean rankExisted;
	static boolean dataExisted;
	static boolean categoryAdded;
	static boolean elementAdded;
	static boolean aspectAdded;

	@BeforeAll
	static void setUp() throws Exception {
		// Whether the rank folder and its parent already existed decides what tearDown may delete.
		rank = new File(AiGlobal.CLUSTER_RANK_FILE_DIR);
		rankExisted = rank.exists();
		dataExisted = rank.getParentFile().exists();
		File ours = new File(rank, CATEGORY);
		if (ours.exists()) { // the category's ranks are put back afterwards
			saved = Files.createTempDirectory("smarank").toFile();
			FileUtils.moveDirectory(ours, new File(saved, CATEGORY));
		}
		// The category row is inserted only when it is missing. The flag limits its removal to
		// that case.
		categoryAdded = null == query("SELECT cid FROM ai_subindex_category WHERE name = '" + CATEGORY + "'");
		if (categoryAdded) {
			sql("INSERT INTO ai_subindex_category (name, `desc`) VALUES ('" + CATEGORY + "', 'd')");
		}
		// Registers the tagged node type and creates its table. The type is linked to the category
		// by a join on alias and category name, so its sub_id never has to be read back.
		sql("INSERT INTO ai_subindex_node (alias, table_name, class_name, attr_gid, type) VALUES ('" + TAG + "', '" + TABLE
				+ "', 'ai.vertex.node.BaseNode', 0, 'node')",
				"CREATE TABLE " + TABLE + " (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT)",
				"INSERT INTO ai_subindex_node_category (sub_id, cid) SELECT n.sub_id, c.cid FROM ai_subindex_node n,"
						+ " ai_subindex_category c WHERE n.alias = '" + TAG + "' AND c.name = '" + CATEGORY + "'");
		for (String name : new String[] { "圣地", "古塔", "钟楼", "宝顶" }) {
			// addVertex answers the new UID as text. Each name carries P, so it forms a keyword of
			// its own.
			int u = Integer.parseInt(uni.addVertex(TAG, "<params><name>" + P + name + "</name><desc>d</desc></params>"));
			assertTrue(u > 0);
			uid.put(name, u);
		}
		// The edges give 圣地 the children 古塔 and 钟楼, and 古塔 the child 宝顶. This is the shape the
		// first test expects back as one tree.
		edge("thyroid_relation", uid.get("圣地"), uid.get("古塔"));
		edge("thyroid_relation", uid.get("圣地"), uid.get("钟楼"));
		edge("thyroid_relation", uid.get("古塔"), uid.get("宝顶"));
		// init runs only after all four vertices and three edges are stored, and it must report
		// success.
		assertTrue(new ClusterRankInit().init(AiGlobal.CLUSTER_RANK_FILE_DIR, CATEGORY));

		// the configuration elements (SettingsDao: node table sub_id 26, aspect element_attribute), as the schema is to have them
		elementAdded = null == query("SELECT sub_id FROM ai_subindex_node WHERE alias = 'element'");
		if (elementAdded) {
			sql("INSERT INTO ai_subindex_node (sub_id, alias, table_name, class_name, dimension, attr_gid, type, `desc`) VALUES"
					+ " (26, 'element', 'ai_node_element', 'ai.vertex.node.impl.Element', 1, 0, 'node', '配置元素')",
					"CREATE TABLE ai_node_element (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT)");
		}
		// Whether it was made here or found, the element type must hold sub_id 26.
		assertEquals("26", query("SELECT sub_id FROM ai_subindex_node WHERE alias = 'element'"));
		aspectAdded = null == query("SELECT sub_id FROM ai_subindex_aspect WHERE alias = 'element_attribute'");
		if (aspectAdded) {
			// addAspect answers the new aspect's id as text, and it must be positive.
			assertTrue(Integer.parseInt(BaseAspect.addAspect("element_attribute", "ai_aspect_element_attribute", "ai.aspect.BaseAspect", "0")) > 0);
		}
	}

	static void edge(String aspect, int parent, int child) {
		// The arrow's > is written as an entity so that the edge XML stays well formed.
		assertTrue(Integer.parseInt(uni.addEdge(aspect, "<edge><parent_uid>" + parent + "</parent_uid><child_uid>" + child
				+ "</child_uid><direction>-&gt;</direction></edge>")) > 0);
	}

	@AfterAll
	static void tearDown() throws Exception {
		// The named vertices and the element vertices are deleted in one call.
		List<Integer> all = new ArrayList<>(uid.values());
		all.addAll(elements);
		if (!all.isEmpty()) {
			uni.deleteVertices(all);
			// The list's text, for example [5, 6, 7], loses its brackets and spaces and becomes
			// 5,6,7 for the IN clause.
			sql("DELETE FROM ai_unindex_hash WHERE uid IN (" + all.toString().replaceAll("[\\[\\] ]", "") + ")");
		}
		// The category link is deleted first, because its subquery finds the sub_id through the
		// node row that the next statement deletes.
		sql("DELETE FROM ai_subindex_node_category WHERE sub_id = (SELECT sub_id FROM ai_subindex_node WHERE alias = '" + TAG + "')",
				"DELETE FROM ai_subindex_node WHERE alias = '" + TAG + "'", "DROP TABLE IF EXISTS " + TABLE);
		if (categoryAdded) {
			sql("DELETE FROM ai_subindex_category WHERE name = '" + CATEGORY + "'");
		}
		if (aspectAdded) {
			sql("DELETE FROM ai_subindex_aspect WHERE alias = 'element_attribute'", "DROP TABLE IF EXISTS ai_aspect_element_attribute");
		}
		if (elementAdded) {
			sql("DELETE FROM ai_subindex_node WHERE alias = 'element'", "DROP TABLE IF EXISTS ai_node_element");
		}
		// The category's rank folder is deleted in every case. Any set-aside copy is then moved
		// back and its temp folder deleted.
		FileUtils.deleteDirectory(new File(rank, CATEGORY));
		if (saved != null) {
			FileUtils.moveDirectory(new File(saved, CATEGORY), new File(rank, CATEGORY));
			saved.delete();
		}
		// The rank folder itself is removed only when setUp found it missing.
		if (!rankExisted) {
			FileUtils.deleteDirectory(rank);
		}
		if (!dataExisted) {
			rank.getParentFile().delete(); // only when left empty
		}
		// No hash row may keep a text starting with P, so every keyword of the test vertices must
		// be gone.
		assertNull(query("SELECT uid FROM ai_unindex_hash WHERE plain_text LIKE '" + P + "%'"));
	}

	static String url;

	/** Msgs2Diag4Ops of the published SmaService. */
	static String diag(String productXml) throws Exception {
		// The service is published once on first use and reused by every later call.
		if (url == null) {
			url = Services.publish(new SmaService());
		}
		return new AiServiceCall().callWS(url, "Msgs2Diag4Ops", productXml)[0];
	}

	/** The node names of each Tree of the XML, in document order. */
	static List<List<String>> trees(String xml) {
		List<List<String>> trees = new ArrayList<>();
		// elements gives the root's direct Tree children. collect walks Node children depth first,
		// so each name comes before the names of its subtree.
		for (Object tree : XmlUtil.xml2Doc(xml).getRootElement().elements("Tree")) {
			List<String> names = new ArrayList<>();
			collect((Element) tree, names);
			trees.add(names);
		}
		return trees;
	}

	static void collect(Element parent, List<String> names) {
		for (Object o : parent.elements("Node")) {
			Element node = (Element) o;
			// Each node text must start with P. The uid attribute must equal the one stored for
			// the name.
			String name = node.attributeValue("text").substring(P.length());
			assertEquals(uid.get(name), Integer.valueOf(node.attributeValue("uid")));
			names.add(name);
			collect(node, names);
		}
	}

	@Test
	void msgs2Diag4OpsGivesTheRankedTreesOfTheLoggedMessages() throws Exception {
		// TestSmaService's request: its logs "1", "2", "3" leave no keyword (toPureText keeps letters only)
		String request = "<?xml version = \"1.0\"?>\t<MonitorDatas>\t<Tuxedo>1</Tuxedo>\t<Weblogic>2</Weblogic>\t<Oracle>3</Oracle>\t</MonitorDatas>";
		// Logs made of digits alone yield no keyword, and so no tree.
		assertEquals(0, trees(diag(request)).size());
		// the same request with messages: 钟楼 and 古塔 meet at 圣地; below 古塔 its ranked path 宝顶
		String xml = diag("<?xml version = \"1.0\"?>\t<MonitorDatas>\t<Tuxedo>2024-01-02 10:00:00 " + P + "钟楼，" + P + "古塔\n</Tuxedo>"
				+ "\t<Weblogic>2024-01-02 10:00:05 " + P + "钟楼\n</Weblogic>\t<Oracle>3</Oracle>\t</MonitorDatas>");
		assertEquals("SmaResult", XmlUtil.xml2Doc(xml).getRootElement().getName());
		// The answer is one tree: 圣地, then 古塔 with its child 宝顶, then 钟楼, in depth-first order.
		assertEquals(Arrays.asList(Arrays.asList("圣地", "古塔", "宝顶", "钟楼")), trees(xml));
	}

	@Test
	void getDataTimelineGivesEachMessageItsTimes() throws Exception {
		String productXml = "<MonitorDatas><Tuxedo>2024-01-02 10:00:00 disk full\n2024-01-02 10:00:05.250 link down\n  at eth0\n"
				+ "2024-01-02 10:01:00 disk full\n</Tuxedo></MonitorDatas>";
		// This call only makes sure the service is published; its answer is not used.
		diag("<M/>");
		String json = new AiServiceCall().callWS(url, "getDataTimeline", productXml)[0];

		// Every message maps to the epoch milliseconds of its times, and the repeated disk full
		// gathers both of its times. A continuation line is joined to its message with its indent
		// dropped. Key order follows the LinkedHashMap, which Gson keeps.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Map<String, List<Long>> expected = new LinkedHashMap<>();
		expected.put("disk full", Arrays.asList(f.parse("2024-01-02 10:00:00.000").getTime(), f.parse("2024-01-02 10:01:00.000").getTime()));
		expected.put("link down\nat eth0", Arrays.asList(f.parse("2024-01-02 10:00:05.250").getTime()));
		assertEquals(new Gson().toJson(Map.of("Tuxedo", expected)), json);
	}

	@Test
	void diagConfig4OpsParsesEachConfiguration() throws Exception {
		String configXml = "<Configs><res1 product=\"Tuxedo\"><ubbconfig>*RESOURCES\nIPCKEY 123456\n# comment\nMAXSERVERS=50\n</ubbconfig>"
				+ "<env>TUXDIR: \"/opt/tux\"</env></res1></Configs>";
		diag("<M/>");
		// The reply holds an XML text for each resource and each configuration, and those texts
		// are parsed again below.
		Element res = XmlUtil.xml2Doc(new AiServiceCall().callWS(url, "diagConfig4Ops", configXml)[0]).getRootElement().element("res1");

		// The section header opens a Section. The # line adds no item, while both the spaced form
		// and the = form give items, which makes two.
		Element ubb = XmlUtil.xml2Doc(res.elementText("ubbconfig")).getRootElement();
		assertEquals("Tuxedo", ubb.attributeValue("product"));
		assertEquals("ubbconfig", ubb.attributeValue("name"));
		Element section = ubb.element("Section");
		assertEquals("RESOURCES", section.attributeValue("name"));
		assertEquals(2, section.elements("Item").size());
		assertEquals("IPCKEY", ((Element) section.elements("Item").get(0)).attributeValue("name"));
		assertEquals("123456", ((Element) section.elements("Item").get(0)).getText());
		assertEquals("50", ((Element) section.elements("Item").get(1)).getText());
		// The env value comes back without its quotes.
		Element env = XmlUtil.xml2Doc(res.elementText("env")).getRootElement().element("Item");
		assertEquals("TUXDIR", env.attributeValue("name"));
		assertEquals("/opt/tux", env.getText());
	}

	@Test
	void handlersGiveTheKeysAndTheElementsAboveType() throws Exception {
		// SmaService.defaultHandle
		assertEquals(new TreeSet<>(Arrays.asList("Oracle", "Tuxedo")), new DefaultHandler().match("<M><Tuxedo>1</Tuxedo><Oracle>3</Oracle></M>"));
		// SmaService.settingHandle: "Type" (hard-coded), its parent and grandparent once each, highest node_id first
		for (String name : new String[] { "Type", "Disk", "Storage" }) {
			// The names are plain because Type is the name the handler looks for. P goes into desc
			// only.
			int u = Integer.parseInt(uni.addVertex("element", "<params><name>" + name + "</name><desc>" + P + "</desc></params>"));
			assertTrue(u > 0);
			elements.add(u);
		}
		// Disk is Type's parent and Storage is Disk's parent, which gives the two levels above
		// Type.
		edge("element_attribute", elements.get(1), elements.get(0));
		edge("element_attribute", elements.get(2), elements.get(1));
		// match answers a plain Object, so the cast to the handler's TreeSet of counters is
		// unchecked.
		@SuppressWarnings("unchecked")
		TreeSet<ElementCounter> result = (TreeSet<ElementCounter>) new SettingHandler().match("<M/>");
		List<String> names = new ArrayList<>();
		for (ElementCounter c : result) {
			names.add(c.getElement().getName() + ":" + c.getRefCnt());
		}
		// Each of the three is counted once. Storage comes first because it was added last and so
		// holds the highest node_id.
		assertEquals(Arrays.asList("Storage:1", "Disk:1", "Type:1"), names);
		// An id that cannot exist gives null rather than an element.
		assertNull(new SettingsDao().getElementByUniNid(-1)); // no such element
	}
}
