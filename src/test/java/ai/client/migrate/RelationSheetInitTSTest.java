package ai.client.migrate;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;
import ai.client.UniServiceCall;
import ai.index.unindex.impl.UniHash;
import ai.learn.struct.EncodingTreeUtil;
import ai.learning.select.SingleSelectHybridTreeSelector;
import ai.service.Services;
import ai.service.UniService;
import ai.utils.TreeXmlUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AiClient init tsheet (RelationSheetInitTS) and clean badNodes (RecomputeUnihash) on MariaDB, with
 * UniService published in-process and, at GWSLrnUrl, a stand-in that records the LearnService
 * requests and fails them, so that the jobs go on as they do when LearnService is not there.
 */
class RelationSheetInitTSTest {

	static final String TAG = "t" + System.nanoTime();
	/** A Chinese tag for the node names (RecomputeUnihash looks only at pure Chinese texts). */
	static final String Z = chinese(System.nanoTime());
	static final AiServiceCall call = new AiServiceCall();
	/** The requests to the LearnService stand-in by their t/r token (a retried POST comes once). */
	static final Map<String, String> learnRequests = new ConcurrentHashMap<String, String>();
	static final List<String> uids = new ArrayList<String>();
	static String url;
	static HttpServer learn;

	static String chinese(long n) {
		StringBuilder sb = new StringBuilder();
		for (char c : Long.toString(n % 100000000L).toCharArray()) {
			sb.append("零一二三四五六七八九".charAt(c - '0'));
		}
		return sb.toString();
	}

	@BeforeAll
	static void publish() throws Exception {
		url = Services.publish(new UniService());
		AiServiceInfo.WSUniUrl = url;
		AiServiceInfo.GWSUniUrl = url;
		learn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		learn.createContext("/LearnService", exchange -> {
			learnRequests.put(exchange.getRequestURI().getQuery(),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		learn.start();
		AiServiceInfo.GWSLrnUrl = "http://127.0.0.1:" + learn.getAddress().getPort() + "/LearnService";
		sql("INSERT INTO ai_subindex_node (alias, table_name, class_name, attr_gid, type) VALUES ('" + TAG + "h', 'ai_node_"
				+ TAG + "h', 'ai.vertex.hybrid.BaseHybrid', 0, 'hybrid')",
				"CREATE TABLE ai_node_" + TAG + "h (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT)");
	}

	@AfterAll
	static void drop() throws Exception {
		if (!uids.isEmpty()) {
			for (int i = uids.size() - 1; i >= 0; i--) {
				call.callWS(url, "deleteVertex", uids.get(i));
			}
			sql("DELETE FROM ai_zindex_dict WHERE uid IN (" + String.join(",", uids) + ")");
		}
		sql("DELETE FROM ai_subindex_node WHERE alias = '" + TAG + "h'", "DROP TABLE ai_node_" + TAG + "h",
				"DELETE FROM ai_unindex_dict WHERE sub_dict_table_index = 3 AND sub_id_in_table IN "
						+ "(SELECT id FROM ai_dict_userch WHERE word LIKE '" + Z + "%')",
				"DELETE FROM ai_dict_userch WHERE word LIKE '" + Z + "%'",
				"DELETE FROM aitmp.ai_selected_phrase_freq WHERE phrase LIKE '" + Z + "%'");
		learn.stop(0);
	}

	/** A node of the thyroid table named name. */
	static String node(String name) throws Exception {
		String uid = UniServiceCall.addVertex("thyroid", "<params><name>" + name + "</name><desc>d</desc></params>");
		uids.add(uid);
		return uid;
	}

	/** Runs the job, returning what it printed (also printed as usual). */
	static String run(Runnable job) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				buffer.write(b);
				out.write(b);
			}
		}, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void initTsheetAddsTheEdgesOfKnownPairs(@TempDir File dir) throws Exception {
		String totality = node(Z + "甲类");
		String subtype = node(Z + "乙");
		sql("INSERT INTO aitmp.ai_selected_phrase_freq (phrase, freq) VALUES ('" + Z + "乙戊', 5)");
		File xlsx = new File(dir, "tsheet.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
			Sheet s1 = wb.createSheet("first");
			row(s1, 0, "subtype", "totality");
			row(s1, 1, Z + "乙!", Z + "甲-类");
			row(s1, 2, Z + "乙戊己", Z + "未知");
			for (int i = 3; i <= 11; i++) {
				row(s1, i, Z + "子" + i, Z + "未知");
			}
			Sheet s2 = wb.createSheet("second");
			row(s2, 0, "subtype", "totality");
			row(s2, 1, Z + "乙", Z + "甲类");
			wb.write(out);
		}
		learnRequests.clear();

		String printed = run(() -> RelationSheetInitTS.main(new String[] { xlsx.getPath() }));

		// 11 pairs in the first sheet (batches of 10 and 1), 1 in the second: one persistTree each
		assertEquals(3, learnRequests.size());
		String sent = String.join("\n", learnRequests.values());
		assertTrue(learnRequests.values().stream().allMatch(r -> r.contains("persistTree")), sent);
		assertTrue(sent.contains("\"(" + Z + "甲类)\""), sent);
		assertTrue(sent.contains("\"(((" + Z + "乙)(戊))(己))\""), sent);
		assertEquals(12, count(printed, "Going to process: "));
		assertEquals(10, count(printed, "No Node Found for:"));
		assertEquals(2, count(printed, "Processed: (" + Z + "甲类," + Z + "乙)"));
		// the edge totality <- subtype, added by the first sheet and incremented by the second
		assertEquals("2 2 2", query("SELECT concat(direction, ' ', parent_weight, ' ', child_weight) FROM ai_aspect_totality_subtype"
				+ " WHERE parent_uid = " + totality + " AND child_uid = " + subtype));
	}

	static void row(Sheet sheet, int r, String subtype, String totality) {
		Row row = sheet.createRow(r);
		row.createCell(0).setCellValue(subtype);
		row.createCell(1).setCellValue("x");
		row.createCell(2).setCellValue(totality);
	}

	@Test
	void cleanBadNodesFindsAndReportsAHybridWhoseTextIsNotItsMembers() throws Exception {
		String name = Z + "丙丁戊";
		assertEquals("success", UniServiceCall.addUserDictWords("[\"" + name + "\"]"));
		String c = node(Z + "丙");
		String d = node(Z + "丁");
		String h = UniServiceCall.defineHybrid(TAG + "h", "<params><name>" + name + "</name></params>", new String[] { c, d });
		uids.add(h);
		String did = query("SELECT u.did FROM ai_dict_userch d JOIN ai_unindex_dict u ON u.sub_dict_table_index = 3"
				+ " AND u.sub_id_in_table = d.id WHERE d.word = '" + name + "'");
		assertEquals("1", query("SELECT count(*) FROM ai_zindex_dict WHERE did = " + did + " AND uid = " + h));
		learnRequests.clear();

		String printed = run(() -> {
			try {
				ai.client.AiClient.main(new String[] { "clean", "badNodes", "1" });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		assertTrue(printed.contains(h + ": [" + name + ", " + Z + "丙" + Z + "丁]"), printed);
		assertTrue(printed.contains("Working on " + name + ": ((" + Z + "丙)(丁戊))"), printed);
		String sent = String.join("\n", learnRequests.values());
		assertTrue(sent.contains("updateTree") && sent.contains(h) && sent.contains("((" + Z + "丙)(丁戊))"), sent);
		// LearnService did not change it, so it is still bad; its word index is back
		String finalPass = printed.substring(printed.indexOf("---Final Pass---"));
		assertTrue(finalPass.contains("[" + h + "]"), finalPass);
		assertEquals("1", query("SELECT count(*) FROM ai_zindex_dict WHERE did = " + did + " AND uid = " + h));
	}

	/** A frequency table over the map, for the selector's rules. */
	static ai.dao.asynchron.IndexedFrequencyTable<Double> table(Map<String, Double> freq) {
		return new ai.dao.asynchron.IndexedFrequencyTable<Double>() {
			public Map<String, Double> getFrequency(List<String> texts) {
				return freq;
			}

			public void incrementTableWithIdx(Map<String, Double> increments, ai.dao.IConn conn) {
				freq.putAll(increments);
			}
		};
	}

	@Test
	void selectorRules() {
		UniHash hash = new UniHash() {
			@Override
			public Map<Integer, String> getPlainTexts() {
				return Map.of(1, "圣", 2, "地", 3, "古", 4, "塔", 5, "圣地", 6, "老师");
			}
		};
		Map<String, Double> freq = new java.util.HashMap<String, Double>();
		SingleSelectHybridTreeSelector selector = new SingleSelectHybridTreeSelector(table(freq), keys -> Map.of("5", 2.0),
				hash, 0.67);

		// full coverage by known nodes, then the fewest leaves
		assertEquals(Pair.of("((圣地)(古)(塔))", 0.0), selector.filter(List.of("圣地古塔")).get("圣地古塔"));
		// a text with a frequency becomes a part; the score sums w * ln(1 + f), w the node factor
		freq.put("古塔", 3.0);
		freq.put("圣地", 1.0);
		Pair<String, Double> tree = selector.filter(List.of("圣地古塔")).get("圣地古塔");
		assertEquals("((圣地)((古)(塔)))", tree.getLeft());
		assertEquals(Math.log(4) + 2 * Math.log(2), tree.getRight(), 1e-9);
		// too little covered by known nodes: the phrase is one node; a lower share splits it
		assertEquals("(天风老师)", selector.filter(List.of("天风老师")).get("天风老师").getLeft());
		SingleSelectHybridTreeSelector half = new SingleSelectHybridTreeSelector(table(freq), keys -> Map.of(), hash, 0.5);
		assertEquals("((天风)(老师))", half.filter(List.of("天风老师")).get("天风老师").getLeft());
		// phrases no encoding can hold are left out
		assertFalse(selector.filter(Arrays.asList("a(b", " ")).containsKey("a(b"));
		// the encodings read back as persistTree takes them
		assertEquals("((圣地)((古)(塔)))", EncodingTreeUtil.parseNodeTree(tree.getLeft()).getEncoding());
		assertEquals(List.of("(((圣)(地))((古)(塔)))"), TreeXmlUtil.tree2Xml(List.of("((圣)(地))((古)(塔))")));
	}
}
