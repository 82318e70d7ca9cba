/*
 * Checks the rules behind bracket and factor migration on small input. It covers the generation of
 * every tree structure per dimension and the parsing of encodings into brackets and sorted node
 * lists. It also covers saving and finding brackets and factors, reading back dictionary entries,
 * and summing structure frequencies per node set. Tests that write to the ai and aitmp databases
 * note what was there before or use unusual ids, and delete only their own rows in finally blocks.
 */
package ai.client.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.bean.joins.FactorBean;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructureFrequencyTable;
import ai.dao.joins.BracketDao;
import ai.dao.joins.StructBracketDao;
import ai.dao.joins.StructFactorsDao;
import ai.index.StructureDict;
import ai.index.unindex.impl.StructureDictEntry;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;
import ai.utils.joins.StructureUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The rules CalculateStructBrackets, MigrateStructDictBrackets and MigrateNodeSet rest on, on
 * small input (calcBrackets itself runs to dimension 13).
 */
class CalculateStructBracketsTest {

	/**
	 * Opens one connection to the named database and runs each statement on it, closing it when
	 * done.
	 */
	static void sql(String db, String... statements) throws Exception {
		try (IConn conn = new Conn(db)) {
			for (String s : statements) {
				conn.executeUpdate(s);
			}
		}
	}

	/** Runs the statement on the default database once per value, as its one parameter. */
	static void sqlEach(String statement, Collection<String> values) throws Exception {
		try (IConn conn = new Conn(); PreparedStatement ps = conn.prepareStatement(statement)) {
			for (String v : values) {
				ps.setString(1, v);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Reads the first column of each row into a set, so duplicate values count once.
	 */
	static Set<String> column(String db, String query) throws Exception {
		Set<String> values = new HashSet<String>();
		try (IConn conn = new Conn(db); ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	static List<String> encodings(Collection<StructEncodingTree> trees) {
		List<String> encodings = new ArrayList<String>();
		for (StructEncodingTree t : trees) {
			encodings.add(t.getEncoding());
		}
		return encodings;
	}

	@Test
	void everyStructureOfEachDimensionIsGeneratedOnce() {
		Map<Integer, Collection<StructEncodingTree>> structs = StructureUtil.generateStructures(4);
		// The keys come back in dimension order, from 1 to 4.
		assertEquals(Arrays.asList(1, 2, 3, 4), new ArrayList<Integer>(structs.keySet()));
		assertEquals(Arrays.asList("(,)"), encodings(structs.get(1)));
		assertEquals(Arrays.asList("(,)((,))"), encodings(structs.get(2)));
		assertEquals(new HashSet<String>(Arrays.asList("(,)((,))((,))", "(,)((,)((,)))")),
				new HashSet<String>(encodings(structs.get(3))));
		assertEquals(new HashSet<String>(Arrays.asList("(,)((,))((,))((,))", "(,)((,))((,)((,)))", "(,)((,)((,)))((,))",
				"(,)((,)((,))((,)))", "(,)((,)((,)((,))))")), new HashSet<String>(encodings(structs.get(4))));
		assertEquals(5, structs.get(4).size());
		for (StructEncodingTree t : structs.get(4)) {
			// Generated trees hold only the "(,)" node, so their encoding equals their bracket
			// form, and parsing that encoding gives the same text back.
			assertEquals(t.getEncoding(), t.getBracketEncoding());
			assertEquals(t.getEncoding(), EncodingTreeUtil.parseStructTree(t.getEncoding()).getEncoding());
		}
		// The number of distinct structures of dimension n is the Catalan number for n - 1, for
		// example 5 for n = 4 and 429 for n = 8.
		int[] catalan = { 1, 1, 2, 5, 14, 42, 132, 429 };
		Map<Integer, Collection<StructEncodingTree>> eight = StructureUtil.generateStructures(8);
		for (int n = 1; n <= 8; n++) {
			assertEquals(catalan[n - 1], new HashSet<String>(encodings(eight.get(n))).size());
		}
	}

	@Test
	void structureEncodingsGiveTheirBracketAndNodeSet() {
		StructEncodingTree t = EncodingTreeUtil.parseStructTree("11(23)(16)");
		assertEquals("11(23)(16)", t.getEncoding());
		// Each node id becomes "(,)", and each child keeps its parentheses.
		assertEquals("(,)((,))((,))", t.getBracketEncoding());
		assertEquals("(,)((,)((,)))", EncodingTreeUtil.parseStructTree("12(34(5))").getBracketEncoding());
		// The node list is the ids in ascending order, whatever the shape, so trees over the same
		// ids compare equal.
		assertEquals(Arrays.asList(11, 16, 23), EncodingTreeUtil.encoding2NodeList("23(11)(16)"));
		assertEquals(EncodingTreeUtil.encoding2NodeList("11(23)(16)"), EncodingTreeUtil.encoding2NodeList("16(23(11))"));
		// An unclosed parenthesis is rejected.
		assertThrows(IllegalArgumentException.class, () -> EncodingTreeUtil.parseStructTree("7(8"));
	}

	@Test
	void savedBracketsAreFoundAndGiveFactors() throws Exception {
		BracketDao dao = new StructBracketDao();
		List<String> brackets = encodings(StructureUtil.generateStructures(4).get(4));
		// Brackets that already existed are recorded so the finally block does not delete them.
		Set<String> before = new HashSet<String>(dao.getBrackets(4));
		Set<String> patternsBefore = column("ai", "select pattern from ai_util_struct_factors where dimension = 4");
		StructFactorsDao factorsDao = new StructFactorsDao();
		List<FactorBean> factors = new ArrayList<FactorBean>();
		try {
			dao.setBrackets(4, brackets);
			// Saving the same list a second time must still leave five distinct ids, each one
			// findable.
			dao.setBrackets(4, brackets);
			Set<Integer> ids = new HashSet<Integer>();
			for (String b : brackets) {
				ids.add(dao.findByBracket(b));
			}
			assertEquals(5, ids.size());
			assertFalse(ids.contains(-1));
			// A bracket that is not stored gives -1.
			assertEquals(-1, dao.findByBracket("(,)((,)"));
			assertEquals(new HashSet<String>(brackets), new HashSet<String>(dao.getBrackets(4)));

			factors = StructureUtil.generateFactorsFor(4, dao);
			Map<String, Double> byPattern = new HashMap<String, Double>();
			for (FactorBean f : factors) {
				assertEquals(4, f.getDimension());
				byPattern.put(f.getPattern(), f.getFactor());
				factorsDao.saveObject(f.getPattern(), f.getFactor(), f.getDimension());
			}
			Map<String, Double> expected = new HashMap<String, Double>();
			expected.put("(,)", 1.0);
			expected.put("(,)((,))", 0.6);
			expected.put("(,)((,)((,)))", 0.2);
			expected.put("(,)((,))((,))", 0.2);
			assertEquals(expected, byPattern);
			// Dimension 1 yields no factors.
			assertTrue(StructureUtil.generateFactorsFor(1, dao).isEmpty());
		} finally {
			factorsDao.closeConnection();
			// Only the brackets and patterns this test added are deleted, and the rows that were
			// there before stay.
			Set<String> added = new HashSet<String>(brackets);
			added.removeAll(before);
			sqlEach("delete from ai_util_struct_brackets where bracket = ?", added);
			Set<String> addedPatterns = new HashSet<String>();
			for (FactorBean f : factors) {
				addedPatterns.add(f.getPattern());
			}
			addedPatterns.removeAll(patternsBefore);
			sqlEach("delete from ai_util_struct_factors where dimension = 4 and pattern = ?", addedPatterns);
		}
	}

	@Test
	void dictionaryEntriesKeepTheirFieldsAndNodeSetsAreSummed() throws Exception {
		// A did in the 900000000 range, varied by the clock, so it does not clash with existing
		// entries.
		final int did = 900000000 + (int) (System.nanoTime() % 1000000);
		// a and b are different trees over the same three nodes, and nodes is their sorted node
		// list joined by spaces.
		final String a = "900000011(900000023)(900000016)", b = "900000023(900000011)(900000016)";
		final String nodes = "900000011 900000016 900000023";
		try {
			StructureDictEntry entry = new StructureDictEntry();
			entry.setStructEncoding(a);
			entry.setFullText("a b c");
			entry.setBracketID(7);
			entry.setEdges(Arrays.asList(5, 6));
			entry.setNodes(Arrays.asList(900000011, 900000023, 900000016));
			entry.setSymbol("(1) (2) (3)");
			try (IConn conn = new Conn("ai")) {
				new StructureDict().insert(did, entry, conn);
			}
			StructureDictEntry read = null;
			// The entry is found by scanning all entries for its did.
			for (StructureDictEntry e : new StructureDict().findAll()) {
				if (e.getDid() == did) {
					read = e;
				}
			}
			assertEquals(a, read.getStructEncoding());
			assertEquals("a b c", read.getFullText());
			assertEquals(7, read.getBracketID());
			assertEquals(Arrays.asList(5, 6), read.getEdges());
			assertEquals(Arrays.asList(900000011, 900000023, 900000016), read.getNodes());
			assertEquals("(1) (2) (3)", read.getSymbol());

			sql("aitmp", "insert into ai_struct_freq_short (struct, freq) values ('" + a + "', 0.5), ('" + b + "', 1.5)");
			// "1(2)" is not in the table, so only a and b come back.
			Map<String, Double> freqs = new StructureFrequencyTable(1).getFrequency(Arrays.asList(a, b, "1(2)"));
			assertEquals(2, freqs.size());
			Map<List<Integer>, Double> sums = new HashMap<List<Integer>, Double>();
			for (Map.Entry<String, Double> f : freqs.entrySet()) {
				List<Integer> key = EncodingTreeUtil.encoding2NodeList(f.getKey());
				// a and b share one node list, so their 0.5 and 1.5 add up to 2.0 under one key.
				sums.put(key, (sums.containsKey(key) ? sums.get(key) : 0.0) + f.getValue());
			}
			try (IConn conn = new Conn("aitmp")) {
				new StructNodeFreqTable().incrementTable(sums, conn);
				// Incrementing twice adds the 2.0 twice, to 4.0 in a single row.
				new StructNodeFreqTable().incrementTable(sums, conn);
			}
			Set<String> freq = column("aitmp", "select freq from ai_struct_node_freq where nodes = '" + nodes + "'");
			assertEquals(1, freq.size());
			assertEquals(4.0, Double.parseDouble(freq.iterator().next()), 1e-9);
		} finally {
			// Removes the dictionary entry and every frequency row this test wrote.
			sql("ai", "delete from ai_dict_struct where did = " + did);
			sql("aitmp", "delete from ai_struct_freq_short where struct in ('" + a + "', '" + b + "')",
					"delete from ai_struct_node_freq where nodes = '" + nodes + "'");
		}
	}
}
