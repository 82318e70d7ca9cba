/*
 * Integration test that seeds eight vertices and their dictionary words, drives three pooled
 * sentences through the structure and node-set pipelines of ControlService, and checks the
 * local-tree finders against a cluster rank built from the same vertices. store() runs first and
 * fills the static registers (nodes, dids, didOf) that every helper reads. remove() runs last and
 * deletes, from the structure tables, the rows whose node or word ids intersect those registers,
 * along with the pooled sentences and the rank directory. The helpers build SubstitutionStrings
 * from uids or dids and read single values back from the aitmp and aipool databases, so both tests
 * observe the pipelines only through stored rows.
 */
package ai.learning.parallel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.client.migrate.ClusterRankInit;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.PooledPhrase;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructProbEntry;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.asynchron.StructureFrequencyTable;
import ai.dao.asynchron.StructureSentencePool;
import ai.dao.asynchron.WordStructProbEntry;
import ai.dao.store.DictRepository;
import ai.dao.store.NodeRepository;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.learn.struct.EncodingTreeUtil;
import ai.learning.text.SubstitutionString;
import ai.service.ControlService;
import ai.service.UniService;
import ai.simulate.localtree.ProbablisticLocalTreeFinder;
import ai.simulate.localtree.StackingLocalTreeFinder;
import ai.simulate.montecarlo.TrackingMonteCarloSimulator;
import ai.utils.DefaultSubstitutionStringConverter;
import ai.utils.LinkedTree;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The structure and node-set pipelines of ControlService over a few pooled sentences, and the rules
 * of the local-tree finders on a small ranked cluster of the category "default".
 */
class StructurePipelineTest {

	/**
	 * The nanoTime suffix makes each run's word and vertex names unique, so rows of earlier runs
	 * are not matched.
	 */
	static final String TAG = "st" + System.nanoTime();
	static final UniService uni = new UniService();
	/**
	 * Creation order is kept here and suffixOf depends on it; remove() deletes by these registers.
	 */
	static final List<Integer> nodes = new ArrayList<>();
	static final List<Integer> dids = new ArrayList<>();
	/**
	 * Only sentences listed here are removed from ai_pool_sentence.
	 */
	static final List<String> sentences = new ArrayList<>();
	static Path rankDir;

	// cluster 1: r-a (4), r-b (4), a-x (3), b-y (3), a tree rooted at r; cluster 2: f-g; z alone
	static int r, a, b, x, y, f, g, z;
	/**
	 * Maps each vertex uid to the did of its name, so words(...) can put dids where uids(...) puts
	 * uids.
	 */
	static final Map<Integer, Integer> didOf = new HashMap<>();

	static String name(String suffix) {
		return TAG + suffix;
	}

	/** A node of the table thyroid (category default) whose name is first put into UserCh. */
	static int node(String suffix) {
		// The did is created before the vertex, and both must be positive or setup stops at this
		// node.
		int did = new DictRepository().dict("UserCh").putWord(name(suffix));
		assertTrue(did > 0, "word " + suffix);
		dids.add(did);
		// addVertex returns the new uid as a string.
		int uid = Integer.parseInt(uni.addVertex("thyroid", "<params><name>" + name(suffix) + "</name><desc>d</desc></params>"));
		assertTrue(uid > 0, "node " + suffix);
		nodes.add(uid);
		didOf.put(uid, did);
		return uid;
	}

	static void edge(int parent, int child, int parentWeight, int childWeight) {
		// The arrow in direction is escaped as &gt; because the edge goes in as XML; the numbers
		// in the cluster comment above equal the two weights added, e.g. 2 + 2 = 4 for r-a.
		int uid = Integer.parseInt(uni.addEdge("thyroid_relation", "<edge><parent_uid>" + parent + "</parent_uid><child_uid>"
				+ child + "</child_uid><direction>-&gt;</direction><parent_weight>" + parentWeight
				+ "</parent_weight><child_weight>" + childWeight + "</child_weight></edge>"));
		assertTrue(uid > 0, parent + "->" + child);
	}

	@BeforeAll
	static void store() throws Exception {
		// The order r, a, b, x, y, f, g, z must match the string in suffixOf.
		r = node("r");
		a = node("a");
		b = node("b");
		x = node("x");
		y = node("y");
		f = node("f");
		g = node("g");
		z = node("z");
		// Two trees: r over a and b, with x under a and y under b; and f over g. z gets no edge,
		// so it stays alone.
		edge(r, a, 2, 2);
		edge(r, b, 2, 2);
		edge(a, x, 1, 2);
		edge(b, y, 1, 2);
		edge(f, g, 1, 1);
		// The directory is only created here; the second test fills it.
		rankDir = Files.createTempDirectory("struct-rank");
	}

	@AfterAll
	static void remove() throws Exception {
		if (!nodes.isEmpty()) {
			uni.deleteVertices(nodes);
		}
		// A set for the disjoint checks below.
		Set<Integer> uids = new HashSet<>(nodes);
		try (IConn conn = new Conn()) {
			for (int did : dids) {
				// The UserCh row is found through the index row, so it has to go before the index
				// row itself.
				update(conn, "delete from ai_dict_userch where id = (select sub_id_in_table from ai_unindex_dict where did = ?)", did);
				update(conn, "delete from ai_unindex_dict where did = ?", did);
			}
		}
		try (IConn conn = new Conn("aitmp")) {
			// Encodings are parsed back to node ids, and any structure touching a test node is
			// dropped from both the short and the long table.
			for (String table : new String[] { "ai_struct_freq_short", "ai_struct_freq_long" }) {
				for (String struct : column(conn, "select struct from " + table)) {
					if (!Collections.disjoint(EncodingTreeUtil.encoding2NodeList(struct), uids)) {
						update(conn, "delete from " + table + " where struct = ?", struct);
					}
				}
			}
			// Node lists and word lists are space-separated ids, checked against uids and dids
			// respectively.
			for (String nodeList : column(conn, "select nodes from ai_struct_node_freq")) {
				if (!Collections.disjoint(ids(nodeList), uids)) {
					update(conn, "delete from ai_struct_node_freq where nodes = ?", nodeList);
				}
			}
			for (String words : column(conn, "select words from ai_struct_word_prob")) {
				if (!Collections.disjoint(ids(words), dids)) {
					update(conn, "delete from ai_struct_word_prob where words = ?", words);
				}
			}
		}
		try (IConn conn = new Conn("aipool")) {
			for (String s : sentences) {
				update(conn, "delete from ai_pool_sentence where sentence = ?", s);
			}
		}
		// Null when store() failed before creating it.
		if (rankDir != null) {
			FileUtils.deleteDirectory(rankDir.toFile());
		}
	}

	/**
	 * Runs a statement with exactly one bound parameter.
	 */
	static void update(IConn conn, String sql, Object value) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setObject(1, value);
			ps.executeUpdate();
		}
	}

	/**
	 * Binds the values in order to the placeholders and returns the first column of every row as
	 * strings.
	 */
	static List<String> column(IConn conn, String sql, Object... values) throws Exception {
		List<String> result = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					result.add(rs.getString(1));
				}
			}
		}
		return result;
	}

	/**
	 * Runs of spaces count as one separator, e.g. " 3  5 7" gives [3, 5, 7].
	 */
	static List<Integer> ids(String spaced) {
		List<Integer> result = new ArrayList<>();
		for (String s : spaced.trim().split(" +")) {
			result.add(Integer.valueOf(s));
		}
		return result;
	}

	/**
	 * Builds the sorted, single-space key used by the node and word tables; argument order does
	 * not matter, e.g. key(7, 3, 5) gives "3 5 7".
	 */
	static String key(Integer... ids) {
		List<Integer> sorted = new ArrayList<>(Arrays.asList(ids));
		Collections.sort(sorted);
		StringBuilder sb = new StringBuilder();
		for (Integer id : sorted) {
			sb.append(sb.length() == 0 ? "" : " ").append(id);
		}
		return sb.toString();
	}

	/**
	 * The first row's value as a Double, or null when no row matches the key.
	 */
	static Double value(String db, String sql, String key) throws Exception {
		try (IConn conn = new Conn(db)) {
			List<String> values = column(conn, sql, key);
			return values.isEmpty() ? null : Double.valueOf(values.get(0));
		}
	}

	/** The states (struct_state, nodeset_state) of the pooled sentence. */
	static String states(String sentence) throws Exception {
		// get(0) throws when the sentence was never pooled; "1 0", for instance, means the struct
		// step is done and the nodeset step is not.
		try (IConn conn = new Conn("aipool")) {
			return column(conn, "select concat(struct_state, ' ', nodeset_state) from ai_pool_sentence where sentence = ?", sentence)
					.get(0);
		}
	}

	/** The sentence (names joined by "，") with the ids substituted at their positions. */
	static SubstitutionString substituted(List<Integer> ids, List<String> suffixes) {
		// Ids and words are keyed 0, 2, 4, …, one even key per name in text order; e.g. ids [5, 9]
		// with suffixes a and b give text TAG+"a，"+TAG+"b" and positions {0=5, 2=9}.
		Map<Integer, Integer> positions = new HashMap<>();
		Map<Integer, String> words = new HashMap<>();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			text.append(i == 0 ? "" : "，").append(name(suffixes.get(i)));
			positions.put(2 * i, ids.get(i));
			words.put(2 * i, name(suffixes.get(i)));
		}
		return new SubstitutionString(text.toString(), positions, words);
	}

	/**
	 * Substitutes vertex uids, as the stacking finder and the converter-based calls expect.
	 */
	static SubstitutionString uids(int... ids) {
		List<Integer> list = new ArrayList<>();
		List<String> suffixes = new ArrayList<>();
		for (int id : ids) {
			list.add(id);
			suffixes.add(suffixOf(id));
		}
		return substituted(list, suffixes);
	}

	/**
	 * Same text as uids(...), but carrying the dids of the names, as the probabilistic finder
	 * reads words.
	 */
	static SubstitutionString words(int... ids) {
		List<Integer> list = new ArrayList<>();
		List<String> suffixes = new ArrayList<>();
		for (int id : ids) {
			list.add(didOf.get(id));
			suffixes.add(suffixOf(id));
		}
		return substituted(list, suffixes);
	}

	/**
	 * Maps a uid back to its one-letter suffix by creation order; an unknown uid gives index -1,
	 * and charAt then throws.
	 */
	static String suffixOf(int uid) {
		return String.valueOf("rabxyfgz".charAt(nodes.indexOf(uid)));
	}

	@Test
	void structureAndNodesetPipelinesDrainTheirPoolsIntoTheStructureTables() throws Exception {
		// three sentences: b y z twice (two texts), then g b
		String s1 = name("b") + "，" + name("y") + "，" + name("z");
		// The trailing full stop makes a second distinct pooled sentence with the same nodes, so
		// the b-y-z node set is counted twice.
		String s2 = name("b") + "，" + name("y") + "，" + name("z") + "。";
		String s3 = name("g") + "，" + name("b");
		sentences.addAll(Arrays.asList(s1, s2, s3));
		Set<PooledPhrase> phrases = new LinkedHashSet<>();
		for (String s : sentences) {
			phrases.add(new PooledPhrase(0, -1, -1, s));
		}
		// All three are new, so put yields three entries, and each starts with both states at 0.
		assertEquals(3, new StructureSentencePool(16).put(phrases).size());
		for (String s : sentences) {
			assertEquals("0 0", states(s));
		}

		ControlService control = new ControlService();
		StructureFrequencyTable freqs = new StructureFrequencyTable(1000);
		// The two tree shapes over b, y and z: y and z both children of b, or z under y under b.
		String byz1 = b + "(" + y + ")(" + z + ")";
		String byz2 = b + "(" + y + "(" + z + "))";
		String gb = g + "(" + b + ")";
		// The test expects 1 from both start calls, and later from both stop calls.
		assertEquals(1, control.startProcessingStructs());
		assertEquals(1, control.startProcessingStructs());
		// The pipeline runs asynchronously, so the table is polled every 200 ms for up to 60 s
		// until all three structures exist and the b-y-z shares add up to 2; on timeout the
		// asserts below report the last reading.
		long until = System.currentTimeMillis() + 60_000;
		Map<String, Double> learnt = Collections.emptyMap();
		while (System.currentTimeMillis() < until) {
			learnt = freqs.getFrequency(Arrays.asList(byz1, byz2, gb));
			if (learnt.size() == 3 && Math.abs(learnt.get(byz1) + learnt.get(byz2) - 2.0) < 1e-9) {
				break;
			}
			Thread.sleep(200);
		}
		assertEquals(1, control.stopProcessingStructs());
		assertEquals(1, control.stopProcessingStructs());
		// each sentence adds 1 over the structures that read its nodes in the order of the text
		assertEquals(3, learnt.size(), learnt.toString());
		assertEquals(2.0, learnt.get(byz1) + learnt.get(byz2), 1e-9);
		assertTrue(learnt.get(byz1) > 0 && learnt.get(byz2) > 0);
		assertEquals(1.0, learnt.get(gb), 1e-9);
		// Every learnt structure has a positive key in the frequency table.
		assertTrue(freqs.getKeys(Arrays.asList(byz1, byz2, gb)).values().stream().allMatch(k -> k > 0));
		for (String s : sentences) {
			assertEquals("1 0", states(s), "struct pool drained, nodeset pool untouched: " + s);
		}

		// Polled the same way until the node sets hold counts 2 and 1 and every sentence shows "1
		// 1".
		assertEquals(1, control.startProcessingNodeset());
		String byzNodes = key(b, y, z);
		String gbNodes = key(g, b);
		until = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < until) {
			Double n1 = value("aitmp", "select freq from ai_struct_node_freq where nodes = ?", byzNodes);
			Double n2 = value("aitmp", "select freq from ai_struct_node_freq where nodes = ?", gbNodes);
			if (n1 != null && n1 == 2.0 && n2 != null && n2 == 1.0 && "1 1".equals(states(s1)) && "1 1".equals(states(s2))
					&& "1 1".equals(states(s3))) {
				break;
			}
			Thread.sleep(200);
		}
		assertEquals(1, control.stopProcessingNodeset());
		for (String s : sentences) {
			assertEquals("1 1", states(s), "nodeset pool drained: " + s);
		}
		assertEquals(2.0, value("aitmp", "select freq from ai_struct_node_freq where nodes = ?", byzNodes));
		assertEquals(1.0, value("aitmp", "select freq from ai_struct_node_freq where nodes = ?", gbNodes));
		// the words' probability is that of the most probable structure over their nodes:
		// (f + p) / (max(F, sum of f) + 1), here (2p + p) / (2 + 1) = p, the larger share
		double top = Math.max(learnt.get(byz1), learnt.get(byz2)) / 2;
		assertEquals(top, value("aitmp", "select prob from ai_struct_word_prob where words = ?",
				key(didOf.get(b), didOf.get(y), didOf.get(z))), 1e-9);
		// g(b) is the only structure over g and b, so f = p = F = 1 and (1 + 1) / (1 + 1) = 1.
		assertEquals(1.0, value("aitmp", "select prob from ai_struct_word_prob where words = ?", key(didOf.get(g), didOf.get(b))),
				1e-9);
	}

	@Test
	void localTreeFindersFollowTheClusterTreesAndTheStructureTables() throws Exception {
		// Writes the cluster-rank files of category default into the temp directory, built from
		// the stored relations.
		assertTrue(new ClusterRankInit().init(rankDir.toString(), "default"));
		try (ClusterRankDAO dao = new FileDirectoryClusterRankReader(rankDir, "default")) {
			// x's cluster tree has root r, and y shares r's cluster, so r, a, b, x and y form one
			// cluster.
			assertEquals(r, (int) dao.findTree(dao.findIdByNode(x)).getRoot());
			assertEquals(dao.findIdByNode(r), dao.findIdByNode(y));
			Collection<Integer> category = new NodeRepository().findNodesByCategory("default");
			StackingLocalTreeFinder stacking = new StackingLocalTreeFinder(category, dao, new TrackingMonteCarloSimulator());
			String chain = r + "(" + a + "(" + x + "))";

			// nodes near each other in the cluster tree, joined from above, come out most
			List<StructProbEntry> one = stacking.findTrees(Arrays.asList(uids(x, a, r)), Arrays.asList(1.0));
			assertEquals(chain, one.get(0).getEncoding());
			assertTrue(one.get(0).getConditionalProb() > 0.25);
			double sum = 0;
			// Without weights every candidate tree is listed; each covers exactly r, a and x, and
			// their probabilities add up to 1.
			for (StructProbEntry e : stacking.findTrees(Arrays.asList(uids(x, a, r)))) {
				assertEquals(key(r, a, x), key(EncodingTreeUtil.encoding2NodeList(e.getEncoding()).toArray(new Integer[0])));
				sum += e.getConditionalProb();
			}
			assertEquals(1.0, sum, 1e-9);
			assertTrue(stacking.findFrequency(chain) > 0.25);
			// r and f lie in different clusters, so no tree joins them.
			assertEquals(0.0, stacking.findFrequency(r + "(" + f + ")"));

			// a node not of the category, or alone in its cluster, does not count
			Set<Integer> withoutA = new HashSet<>(category);
			withoutA.remove(a);
			// With a left out of the category, x hangs straight under r.
			assertEquals(r + "(" + x + ")", new StackingLocalTreeFinder(withoutA, dao, new TrackingMonteCarloSimulator())
					.findTrees(Arrays.asList(uids(x, a, r)), Arrays.asList(1.0)).get(0).getEncoding());
			// z has no cluster partner, and r has none among the sentence's other nodes, so the
			// entry has no encoding and probability 0.
			StructProbEntry none = stacking.findTrees(Arrays.asList(uids(z, r)), Arrays.asList(1.0)).get(0);
			assertNull(none.getEncoding());
			assertEquals(0.0, none.getConditionalProb());

			// of a sentence's groups, the cluster the article votes for is taken
			List<StructProbEntry> voted = stacking.findTrees(Arrays.asList(uids(a, r, f, g), uids(g, f)), Arrays.asList(1.0, 1.0));
			assertEquals(key(f, g), key(EncodingTreeUtil.encoding2NodeList(voted.get(0).getEncoding()).toArray(new Integer[0])));
			voted = stacking.findTrees(Arrays.asList(uids(a, r, f, g), uids(x, a)), Arrays.asList(1.0, 1.0));
			assertEquals(key(a, r), key(EncodingTreeUtil.encoding2NodeList(voted.get(0).getEncoding()).toArray(new Integer[0])));

			// trees: pre-order nodes, children, split into (path -> subtree) pairs
			Collection<LinkedTree> linked = stacking.findTrees(Arrays.asList(uids(x, a, r), uids(z)),
					new DefaultSubstitutionStringConverter());
			assertEquals(1, linked.size());
			LinkedTree tree = linked.iterator().next();
			assertEquals(Arrays.asList(r, a, x), tree.getNodes());
			assertEquals(1, tree.getChilds().size());
			// For the chain r-a-x the split yields two pairs, [r] to [a] and [r, a] to [x],
			// compared below in the map's iteration order.
			Map<LinkedTree, LinkedTree> split = tree.splitTree(1);
			assertEquals(2, split.size());
			List<List<Integer>> pairs = new ArrayList<>();
			for (Map.Entry<LinkedTree, LinkedTree> e : split.entrySet()) {
				pairs.add(e.getKey().getNodes());
				pairs.add(e.getValue().getNodes());
			}
			assertEquals(Arrays.asList(Arrays.asList(r), Arrays.asList(a), Arrays.asList(r, a), Arrays.asList(x)), pairs);
			assertEquals(1, stacking.simulateTrees(Arrays.asList(uids(x, a, r)), Arrays.asList(1.0)).size());

			// the probabilistic finder reads words (dids) and weighs the simulation with the tables
			StructureFrequencyTable freqs = new StructureFrequencyTable(1000);
			StructWordProbTable wordTable = new StructWordProbTable();
			StructNodeFreqTable nodeTable = new StructNodeFreqTable();
			ProbablisticLocalTreeFinder finder = new ProbablisticLocalTreeFinder(wordTable, nodeTable, category, dao, freqs,
					new TrackingMonteCarloSimulator());
			WordStructProbEntry found = finder.findTrees(Arrays.asList(words(x, a, r)), Arrays.asList(1.0)).get(0);
			assertEquals(chain, found.getEncoding());
			assertEquals(-1, found.getKid());
			assertTrue(found.getConditionalProb() > 0.25 && found.getConditionalProb() < 0.5);
			// Node set and words keep the sentence's order x, a, r, not the tree's order.
			assertEquals(Arrays.asList(x, a, r), found.getNodeSet());
			assertEquals(Arrays.asList(didOf.get(x), didOf.get(a), didOf.get(r)), found.getWords());
			WordStructProbEntry lonely = finder.findTrees(Arrays.asList(words(z, r)), Arrays.asList(1.0)).get(0);
			assertEquals(-1, lonely.getKid());
			assertTrue(lonely.getNodeSet().isEmpty());
			// With weights, a sentence with no tree still yields one empty entry; without weights
			// it yields an empty list.
			assertTrue(finder.findTrees(Arrays.asList(words(z, r))).isEmpty());

			// once the tables know a structure over the nodes, it wins: (5 + p) / (max(5, 5) + 1)
			String learnt = a + "(" + r + ")(" + x + ")";
			try (IConn conn = new Conn("aitmp")) {
				// Frequency 5 for a(r)(x) and 5 for the node set {r, a, x} give f = F = 5, so for
				// any p between 0 and 1 the probability lies between 5/6 and 1.
				freqs.incrementTableWithIdx(Collections.singletonMap(learnt, 5.0), conn);
				nodeTable.incrementTable(Collections.singletonMap(Arrays.asList(r, a, x), 5.0), conn);
			}
			found = finder.findTrees(Arrays.asList(words(x, a, r)), Arrays.asList(1.0)).get(0);
			assertEquals(learnt, found.getEncoding());
			// The structure now has a row, so kid is that row's key.
			assertEquals((long) freqs.getKeys(Arrays.asList(learnt)).get(learnt), found.getKid());
			assertTrue(found.getConditionalProb() > 5.0 / 6 && found.getConditionalProb() < 1);
			// The sibling order x, r reads the same 1.0 as the stored a(r)(x), while the chain now
			// reads 0.
			assertEquals(1.0, finder.findFrequency(a + "(" + x + ")(" + r + ")"));
			assertEquals(0.0, finder.findFrequency(chain));
			assertEquals(learnt, finder.findTrees(Arrays.asList(words(x, a, r))).iterator().next().getEncoding());
			assertEquals(Arrays.asList(a, r, x),
					finder.findTrees(Arrays.asList(uids(x, a, r)), new DefaultSubstitutionStringConverter()).iterator().next().getNodes());

			// of a sentence's groups the one whose words are most probable is taken
			try (IConn conn = new Conn("aitmp")) {
				// With 0.9 stored for the words of f and g, that group is taken over a and r.
				wordTable.setProbabilities(Collections.singletonMap(Arrays.asList(didOf.get(f), didOf.get(g)), 0.9), conn);
			}
			found = finder.findTrees(Arrays.asList(words(a, r, f, g)), Arrays.asList(1.0)).get(0);
			assertEquals(Arrays.asList(f, g), found.getNodeSet());
			try (IConn conn = new Conn("aitmp")) {
				// The dids of a and r are sorted before 0.95 is set, and 0.95 now beats the 0.9 of
				// f and g.
				List<Integer> ar = new ArrayList<>(Arrays.asList(didOf.get(a), didOf.get(r)));
				Collections.sort(ar);
				wordTable.setProbabilities(Collections.singletonMap(ar, 0.95), conn);
			}
			found = finder.findTrees(Arrays.asList(words(a, r, f, g)), Arrays.asList(1.0)).get(0);
			assertEquals(Arrays.asList(a, r), found.getNodeSet());
			assertNotNull(found.getEncoding());
		}
	}
}
