package ai.mr.mapper.hybrid;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ai.bizs.errorquery.entity.ErrorDetailBean;
import ai.bizs.errorquery.entity.ErrorDetailSon;
import ai.bizs.sma.entity.ErrorCounter;
import ai.bizs.sma.handlers.ErrorHandler;
import ai.mr.IRContainer;
import ai.mr.container.SearchContainer;
import ai.mr.mapper.basic.Full_Id_Or_Des_Mapper;
import ai.mr.mapper.basic.Multi_Full_Error_Ids_Mapper;
import ai.mr.spliter.ErrorStringSpliter;
import ai.utils.mr.MrRegexUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The error-code query over ld_error_details, on a component and four errors the test adds:
 * ErrorStringSpliter gives the keys, ErrorQueryMapper (SearchReducer: the mappers' priorities
 * summed) and ErrorHandleMapper (ErrorHandleReducer: one per mapper that found the row) run the
 * fifteen basic mappers on each key.
 */
class ErrorQueryTest {

	/** A component name of letters only (the mappers' component patterns take [a-zA-Z_]+). */
	static final String COMP;
	static {
		StringBuilder sb = new StringBuilder("QZ");
		for (char c : String.valueOf(System.nanoTime() % 100000000L).toCharArray()) {
			sb.append((char) ('A' + c - '0'));
		}
		COMP = sb.toString();
	}
	static final String[] TABLES = { "ld_prod_component", "ld_error_details", "ld_product" };
	static final Map<String, String> autoIncrement = new HashMap<>();
	static String compId;
	static String prodId;

	@BeforeAll
	static void addRows() throws Exception {
		for (String table : TABLES) {
			autoIncrement.put(table, query("SELECT auto_increment FROM information_schema.tables WHERE table_schema = database()"
					+ " AND table_name = '" + table + "'"));
		}
		sql("INSERT INTO ld_prod_component (compo_name, compo_desc, prod_id) VALUES ('" + COMP + "', 'test component', 0)");
		compId = query("SELECT compo_id FROM ld_prod_component WHERE compo_name = '" + COMP + "'");
		sql("INSERT INTO ld_product (prod_name) VALUES ('" + COMP + "P')");
		prodId = query("SELECT prod_id FROM ld_product WHERE prod_name = '" + COMP + "P'");
		sql(error(compId, COMP, "000632", "Disk quota exceeded on server", "The disk quota of the server was exceeded"),
				error(compId, COMP, "000633", "Disk write failed after 000632", "A write to the disk failed"),
				error(compId, COMP, "001200", "Network timeout", "Quota service did not answer"),
				error(compId, COMP, "001300", "Mail quota warning", "Mailbox almost full"));
	}

	@AfterAll
	static void removeRows() throws Exception {
		sql("DELETE FROM ld_error_details WHERE error_compoid = " + compId, "DELETE FROM ld_prod_component WHERE compo_id = " + compId,
				"DELETE FROM ld_product WHERE prod_id = " + prodId);
		for (String table : TABLES) {
			sql("ALTER TABLE " + table + " AUTO_INCREMENT = " + autoIncrement.get(table));
		}
	}

	static String error(String compo, String name, String number, String title, String description) {
		return "INSERT INTO ld_error_details (error_number, full_error_id, error_compoid, error_seperator, title, description)"
				+ " VALUES ('" + number + "', '" + name + "-" + number + "', " + compo + ", '-', '" + title + "', '" + description + "')";
	}

	/** The keys ErrorHandler takes from a text: the words of the splitter's "key:" group. */
	@SuppressWarnings("unchecked")
	static List<String> keys(String text) {
		List<String> keys = new ArrayList<>();
		for (Map.Entry<String, List<?>> e : new ErrorStringSpliter().mySplitting(text, 0).entrySet()) {
			if (e.getKey().startsWith("key:")) {
				keys.addAll((List<String>) e.getValue());
			}
		}
		return keys;
	}

	static Map<String, Object> parameters(String key, String... componentIds) {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("componentid", componentIds);
		parameters.put("key", key);
		return parameters;
	}

	/** ErrorQueryMapper run on the one key of the text: the rows, highest summed priority first. */
	@SuppressWarnings("unchecked")
	static List<ErrorDetailBean> search(String text) {
		assertEquals(Arrays.asList(text), keys(text));
		ErrorQueryMapper mapper = new ErrorQueryMapper();
		mapper.setParameters(parameters(text, compId));
		mapper.setPriority(1);
		return mapper.myMapping();
	}

	static List<String> ids(List<? extends ErrorDetailBean> rows) {
		List<String> ids = new ArrayList<>();
		for (ErrorDetailBean row : rows) {
			ids.add(row.getErrorId());
		}
		return ids;
	}

	static ErrorDetailBean row(List<ErrorDetailBean> rows, String number) {
		return rows.get(ids(rows).indexOf(COMP + "-" + number));
	}

	@Test
	void anErrorNumberFindsItsRowsRankedByTheMappersPriorities() {
		// Full_Error_Id 800 + Comp_And_Id 800 + Full_Lead_Numbers 400 + Multi_Full_Error_Ids 400
		// find -000632; Comp_And_Title (100) finds 000632 in the title of -000633.
		List<ErrorDetailBean> rows = search(COMP + "-000632");
		assertEquals(Arrays.asList(COMP + "-000632", COMP + "-000633"), ids(rows));
		assertEquals("Disk quota exceeded on server", rows.get(0).getErrorTitle());
		assertEquals("Disk write failed after <font color = red>000632</font>", rows.get(1).getErrorTitle());

		// A bare number: Error_Numbers_Only (700) compares it with error_number as an integer,
		// Title_Only (600) finds it in a title.
		rows = search("632");
		assertEquals(Arrays.asList(COMP + "-000632", COMP + "-000633"), ids(rows));
		assertEquals("Disk write failed after 000<font color = red>632</font>", rows.get(1).getErrorTitle());

		// ErrorHandleMapper, as ErrorHandler runs it: each mapper that found a row adds one.
		IRContainer<?> container = new SearchContainer();
		container.registReducer("ai.mr.reducer.basic.ErrorHandleReducer", 1, null);
		container.registMapper("ai.mr.mapper.hybrid.ErrorHandleMapper", 1, parameters(COMP + "-000632", compId));
		@SuppressWarnings("unchecked")
		List<ErrorDetailSon> counted = container.Init().running();
		assertEquals(Arrays.asList(COMP + "-000632", COMP + "-000633"), ids(ErrorDetailSon.TOErrorDetailList(counted)));
		assertEquals(4, counted.get(0).getPriority());
		assertEquals(1, counted.get(1).getPriority());
	}

	@Test
	void aTitleWordFindsItsRowsHighlightedAndRanked() {
		// Title_Only (600) finds -000632 and -001300, Desc_Only (500) -000632 and -001200.
		List<ErrorDetailBean> rows = search("quota");
		assertEquals(Arrays.asList(COMP + "-000632", COMP + "-001300", COMP + "-001200"), ids(rows));
		assertEquals("Mail <font color = red>quota</font> warning", row(rows, "001300").getErrorTitle());
		assertEquals("<font color = red>Quota</font> service did not answer", row(rows, "001200").getDescription());
		// -000632 is kept as the first mapper to return it gave it: title or description marked.
		ErrorDetailBean first = row(rows, "000632");
		assertTrue(first.getErrorTitle().equals("Disk <font color = red>quota</font> exceeded on server")
				|| first.getDescription().equals("The disk <font color = red>quota</font> of the server was exceeded"));
		assertTrue(search("nothing like it").isEmpty());
	}

	@Test
	void eachRuleAnswersAtOnceOnEveryComponentAndName() {
		// A name, a long number and a word fit no group of names and numbers.
		Multi_Full_Error_Ids_Mapper multi = new Multi_Full_Error_Ids_Mapper();
		multi.setParameters(parameters("ABC 123456789012345678901234567890 disk"));
		assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> multi.myMapping()).isEmpty());
		// The code and the description are looked up on each component, the second one too.
		Full_Id_Or_Des_Mapper idOrDes = new Full_Id_Or_Des_Mapper();
		idOrDes.setParameters(parameters(COMP + "-001300 fan", "0", compId));
		assertEquals(Arrays.asList(COMP + "-001300"), ids(idOrDes.myMapping()));
		// A product's name before numbers keys them as the product's.
		assertEquals("{prod:1=[" + prodId + ", 12, 13]}", new ErrorStringSpliter().mySplitting(COMP + "P 12 13", -1).toString());
	}

	/**
	 * ErrorHandler.match runs the hard-coded key BEA-000632 on component 1346.
	 */
	@Test
	void errorHandlerCountsTheMappersThatFoundEachError() throws Exception {
		assumeTrue("0".equals(query("SELECT count(*) FROM ld_prod_component WHERE compo_id = 1346 OR compo_name = 'BEA'"))
				&& "0".equals(query("SELECT count(*) FROM ld_error_details WHERE error_compoid = 1346")), "component 1346 or BEA in use");
		try {
			sql("INSERT INTO ld_prod_component (compo_id, compo_name, compo_desc, prod_id) VALUES (1346, 'BEA', 'test component', 0)",
					error("1346", "BEA", "000632", "Disk quota exceeded", "The disk quota was exceeded"),
					error("1346", "BEA", "000633", "Disk write failed after 000632", "A write to the disk failed"));
			@SuppressWarnings("unchecked")
			TreeSet<ErrorCounter> counters = (TreeSet<ErrorCounter>) new ErrorHandler().match("any message");
			assertEquals("[ErrorCounter<id:BEA-000633,cnt:1>, ErrorCounter<id:BEA-000632,cnt:4>]", counters.toString());
		} finally {
			sql("DELETE FROM ld_error_details WHERE error_compoid = 1346", "DELETE FROM ld_prod_component WHERE compo_id = 1346");
		}
	}

	@Test
	void rulesTheMappersRestOn() {
		assertEquals("12", MrRegexUtil.getFirstMatch("ABC-12 fan 13", "\\d+"));
		assertNull(MrRegexUtil.getFirstMatch("disk fail", "\\d+"));
		assertEquals(Arrays.asList("15", "-9138"), MrRegexUtil.getAllMatch("15 -9138", "-?\\d+"));
		assertEquals(Arrays.asList("ABC-12", "XY3"),
				MrRegexUtil.getAllMatch("ABC-12 XY3 fan", "[a-zA-Z]+\\p{Punct}{0,2}[a-zA-Z]*\\p{Punct}{0,2}\\d+"));
		assertTrue(MrRegexUtil.getAllMatch("disk fail", "\\d+").isEmpty());
		assertEquals("disk full", MrRegexUtil.formatErrorTitle(" - disk   full. "));
		Map<String, List<String>> compNums = new LinkedHashMap<>();
		compNums.put("ABC", Arrays.asList("12", "13"));
		compNums.put("DEF", Arrays.asList("4"));
		assertEquals(compNums, MrRegexUtil.parseCompNum("ABC 12 13 DEF-4"));

		// Priority 0: clauses at , . ; ? (also full-width; one "key:" group counting them), words of
		// at least one analyzer token ("the" is a stop word); priority 1 keeps words of two or more.
		Map<String, List<?>> split = new ErrorStringSpliter().mySplitting("ABC-12, disk quota. the", 0);
		assertEquals("{key:3=[ABC-12, disk quota]}", split.toString());
		assertEquals("{key:3=[ABC-12, disk quota]}", new ErrorStringSpliter().mySplitting("ABC-12； disk quota？server", 1).toString());
		// Negative priority: a known component name before numbers, or leading numbers alone.
		assertEquals("{comp:1=[" + compId + ", 12, 13]}", new ErrorStringSpliter().mySplitting(COMP.toLowerCase() + "-12 13", -1).toString());
		assertEquals("{num:1=[32, 33]}", new ErrorStringSpliter().mySplitting("32 33", -1).toString());
	}
}
