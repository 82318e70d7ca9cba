/*
 * Exercises SmaService's cure-rule lookups and its command and argument knowledge over SOAP, with
 * every row and name tagged per run. The rule test inserts dictionary rows straight into the
 * database and looks for their JSON in the replies. The command test walks one life cycle in
 * order: add, check, link commands to arguments, merge two command lines into an operation,
 * update, delete. Each step relies on the rows the earlier ones left.
 */
package ai.service;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.AiServiceCall;
import ai.cure.dao.RuleIndexDao;
import ai.vertex.node.impl.Argument;
import ai.vertex.node.impl.Command;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The cure-rule dictionaries and the command-line knowledge of SmaService, over SOAP. */
class SmaKnowledgeTest {

	static final String TAG = "k" + System.nanoTime();
	static final AiServiceCall call = new AiServiceCall();
	static String url;

	@BeforeAll
	static void publish() throws Exception {
		url = Services.publish(new SmaService());
	}

	/**
	 * An empty reply array becomes null, which the null checks below rely on.
	 */
	static String ws(String op, Object... args) {
		String[] reply = call.callWS(url, op, args);
		return reply.length == 0 ? null : reply[0];
	}

	@Test
	void storedRulesComeBackAsJson() throws Exception {
		try {
			// The second index shares the unit, so the unit has two indices to page through. The
			// rule gets no id here and reads it back by name.
			sql("INSERT INTO ai_misc_rule_cure_comparer (id, name) VALUES ('" + TAG + "c', '大于')",
					"INSERT INTO ai_misc_rule_cure_unit (id, name) VALUES ('" + TAG + "u', '秒')",
					"INSERT INTO ai_misc_rule_cure_resource (id, name) VALUES ('" + TAG + "r', 'Oracle')",
					"INSERT INTO ai_misc_rule_cure_index (id, ename, cname, unitID, sourceTypeID, dataTypeID, comments, indexGroup, monitorIndex)"
							+ " VALUES ('" + TAG + "i', 'cpu', '处理器', '" + TAG + "u', '" + TAG + "r', '1', 'c', 'g', 'yes'),"
							+ " ('" + TAG + "j', 'mem', '内存', '" + TAG + "u', '" + TAG + "r', '1', 'c', 'g', 'yes')",
					"INSERT INTO ai_misc_rule_cure (ruleName, indexID, comparerID, threshold) VALUES ('" + TAG + "', '" + TAG + "i', '" + TAG
							+ "c', '90')");
			String id = query("SELECT id FROM ai_misc_rule_cure WHERE ruleName = '" + TAG + "'");
			assertTrue(ws("getRuleComparer").contains("{\"id\":\"" + TAG + "c\",\"name\":\"大于\"}"));
			assertTrue(ws("getRuleUnit").contains("{\"id\":\"" + TAG + "u\",\"name\":\"秒\"}"));
			// pages of 2 of the indices of the unit: the second page is past both
			assertEquals(2, new RuleIndexDao().queryCollection(Map.of("unitID", TAG + "u"), "0", "2").size());
			assertEquals(0, new RuleIndexDao().queryCollection(Map.of("unitID", TAG + "u"), "1", "2").size());
			// resourceType is filled in from the resource row that sourceTypeID points to.
			assertTrue(ws("getAllRuleIndex").contains("{\"id\":\"" + TAG + "i\",\"ename\":\"cpu\",\"cname\":\"处理器\",\"unitID\":\"" + TAG
					+ "u\",\"sourceTypeID\":\"" + TAG + "r\",\"resourceType\":\"Oracle\",\"dataTypeID\":\"1\",\"comments\":\"c\","
					+ "\"indexGroup\":\"g\",\"monitorIndex\":\"yes\"}"));
			assertTrue(ws("getAllRules").contains("{\"id\":\"" + id + "\",\"ruleName\":\"" + TAG + "\",\"indexID\":\"" + TAG
					+ "i\",\"comparerID\":\"" + TAG + "c\",\"threshold\":\"90\"}"));
		} finally {
			// Rows are deleted in reverse order of reference: rule, indices, then resource, unit
			// and comparer.
			sql("DELETE FROM ai_misc_rule_cure WHERE ruleName = '" + TAG + "'",
					"DELETE FROM ai_misc_rule_cure_index WHERE id IN ('" + TAG + "i', '" + TAG + "j')",
					"DELETE FROM ai_misc_rule_cure_resource WHERE id = '" + TAG + "r'",
					"DELETE FROM ai_misc_rule_cure_unit WHERE id = '" + TAG + "u'",
					"DELETE FROM ai_misc_rule_cure_comparer WHERE id = '" + TAG + "c'");
		}
	}

	@Test
	void commandLinesAreAddedMergedFoundChangedAndDeleted() throws Exception {
		String cmd = TAG + "ls";
		String a1 = TAG + "-l";
		String a2 = TAG + "-a";
		String l1 = cmd + " " + a1;
		String l2 = cmd + " " + a2;
		// Counts groups whose gid has no node. The count must be the same after the merges and the
		// clean-up as before.
		String groups = "SELECT count(*) FROM ai_bitmap_group g WHERE NOT EXISTS (SELECT 1 FROM ai_unindex_node u WHERE u.nid = g.gid)";
		String staged = query(groups);
		try {
			// The same command added twice gives the success reply first and the already-exists
			// reply second. Arguments behave the same way.
			assertEquals(" 添加成功！", ws("addCommandInfo", cmd, "列出"));
			assertEquals(" 已经存在！", ws("addCommandInfo", cmd, "again"));
			assertEquals(" 添加成功！", ws("addArgumentInfo", a1, "长格式", "-l"));
			assertEquals(" 添加成功！", ws("addArgumentInfo", a2, "全部", "-a"));
			assertEquals(" 已经存在！", ws("addArgumentInfo", a2, "x", "y"));
			assertEquals("({'tips':'命令已存在，可以修改或删除','cmdDes':'列出'})", ws("checkCmd", cmd));
			assertEquals("({'tips':'参数已存在，可以修改或删除','argDes':'长格式','argPar':'-l'})", ws("checkArg", a1));
			// The underscores on both sides make cmd match a whole entry, not part of a longer
			// name.
			assertTrue(("_" + ws("getCommand") + "_").contains("_" + cmd + "_"));
			assertTrue(ws("getArgument").contains(a1 + "_" + a2));
			String cmdId = ws("getCommandIdByName", cmd);
			assertEquals(query("SELECT node_id FROM ai_node_command WHERE name = '" + cmd + "'"), cmdId);

			// Links cmd to an argument with a description, and the same pair again is refused.
			assertEquals(" 添加成功！", ws("addOpCmd", cmd, a1, "d1"));
			assertEquals(" 已经存在！", ws("addOpCmd", cmd, a1, "d1"));
			assertEquals(" 添加成功！", ws("addOpCmd", cmd, a2, "d2"));
			assertTrue(ws("getAllCmd").contains("\"" + l1 + "\",\"" + l2 + "\""));
			assertTrue(ws("getAllCmdAndArgsStr").contains(l1 + "_" + l2));
			assertEquals(a1 + "_" + a2, ws("getAllArgsByCmd", cmdId));
			String a1Id = query("SELECT node_id FROM ai_node_argument WHERE name = '" + a1 + "'");
			// Ids appear as JSON numbers and the other fields as strings, in this key order.
			String json = "{\"cmdId\":" + cmdId + ",\"cmd\":\"" + cmd + "\",\"cmdDes\":\"列出\",\"argId\":" + a1Id + ",\"arg\":\"" + a1
					+ "\",\"argDes\":\"长格式\",\"argPar\":\"-l\",\"desc\":\"d1\"}";
			assertEquals(json, ws("findCommentsByList", l1));
			assertNull(ws("findCommentsByList", TAG + "none"));
			assertTrue(ws("getCmdAndArgs").contains(json));
			assertTrue(ws("getAllCmdAndArgs").contains(json));

			// The merge builds an operation named by joining the two lines with a semicolon and a
			// space, l1 first.
			assertEquals(" 合并成功！ ", ws("mergeOpCmd", (Object) new String[] { l1, l2 }));
			String op = query("SELECT u.nid FROM ai_unindex_node u JOIN ai_node_operation o ON o.node_id = u.sub_id_in_table"
					+ " AND u.sub_node_table_index = (SELECT sub_id FROM ai_subindex_node WHERE alias = 'operation') WHERE o.name = '" + l1 + "; " + l2 + "'");
			assertNotNull(op);
			// The group member at seq 1 must be the command_line edge with desc d2 that ends at
			// a2's node.
			assertEquals(query("SELECT uid FROM ai_bitmap_group WHERE gid = " + op + " AND seq = 1"),
					query("SELECT e.eid FROM ai_unindex_edge e JOIN ai_aspect_command_line l ON l.id = e.sub_id_in_table"
							+ " WHERE e.sub_aspect_table_index = (SELECT sub_id FROM ai_subindex_aspect WHERE alias = 'command_line')"
							+ " AND l.`desc` = 'd2' AND l.child_uid = (SELECT min(nid) FROM ai_unindex_node u JOIN ai_node_argument a"
							+ " ON a.node_id = u.sub_id_in_table AND u.sub_node_table_index = (SELECT sub_id FROM ai_subindex_node"
							+ " WHERE alias = 'argument') WHERE a.name = '" + a2 + "')"));
			// A repeated pair, a single line and a line that does not exist each get their own
			// refusal.
			assertEquals(" 已经存在！", ws("mergeOpCmd", (Object) new String[] { l1, l2 }));
			assertEquals(" 选择的命令不能合并! ", ws("mergeOpCmd", (Object) new String[] { l1 }));
			assertEquals(" 合并失败！ ", ws("mergeOpCmd", (Object) new String[] { l1, TAG + "none" }));
			assertEquals(staged, query(groups));

			assertEquals(" 修改成功！", ws("updateCommand", cmd, "列目录"));
			assertEquals(" 修改成功！", ws("updateArg", a1, "详细", "-L"));
			assertEquals("({'tips':'参数已存在，可以修改或删除','argDes':'详细','argPar':'-L'})", ws("checkArg", a1));
			assertEquals(" 修改成功！", ws("updateArg", a1, "don't page", "-L"));
			// An apostrophe in the description comes back escaped with a backslash inside the
			// quoted reply.
			assertEquals("({'tips':'参数已存在，可以修改或删除','argDes':'don\\'t page','argPar':'-L'})", ws("checkArg", a1));
			assertEquals(" 修改失败！", ws("updateCommand", TAG + "none", "x"));

			// Deleting a1 also removes the operation node built from its line.
			assertEquals(" 删除成功！ ", ws("deleteArg", a1));
			assertNull(query("SELECT nid FROM ai_unindex_node WHERE nid = " + op));
			assertEquals(a2, ws("getAllArgsByCmd", cmdId));
			assertEquals(" 删除成功！ ", ws("deleteCommand", cmd));
			// A second deletion of the same command reports failure. The command then reads as
			// absent, with an empty description.
			assertEquals(" 删除失败！", ws("deleteCommand", cmd));
			assertEquals("({'tips':'命令不存在，可以创建','cmdDes':''})", ws("checkCmd", cmd));
			assertNull(ws("getAllArgsByCmd", cmdId));
		} finally {
			// Clean-up by name runs whether or not an earlier step failed.
			new Command().delCmd(cmd);
			new Argument().delArg(a1);
			new Argument().delArg(a2);
		}
		// No tagged argument may remain once the clean-up has run.
		assertEquals("0", query("SELECT count(*) FROM ai_node_argument WHERE name LIKE '" + TAG + "%'"));
		assertEquals(staged, query(groups));
	}
}
