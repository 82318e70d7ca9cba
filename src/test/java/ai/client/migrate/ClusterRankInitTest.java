/*
 * Stores seven vertices in the tables thyroid and malady and five weighted thyroid_relation edges
 * between them. It ranks the category default into a temporary directory and reads the clusters
 * back through FileDirectoryClusterRankReader. The static initializer creates the directory and
 * sets data.dir before AiGlobal can be read. store() builds the graph once for the class, and the
 * single test ranks, reads, deletes e, ranks again and reads again. remove() deletes the vertices
 * still listed in added and then the directory.
 */
package ai.client.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.service.UniService;
import ai.utils.AiGlobal;
import ai.utils.struct.LCA;

import edu.uci.ics.jung.algorithms.cluster.WeakComponentClusterer;
import edu.uci.ics.jung.graph.Tree;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ujmp.core.Matrix;

/**
 * Ranks the category "default" (the seeded tables thyroid and malady) into a temporary data folder
 * and reads the clusters back.
 */
class ClusterRankInitTest {

	/**
	 * Root of every file the test writes; the static block assigns it before any later static
	 * field or rank path is resolved.
	 */
	static final Path DATA;

	static {
		try {
			DATA = Files.createTempDirectory("cluster-rank");
		} catch (IOException e) {
			// A static final field must be assigned or the initializer must throw, so the checked
			// IOException is rethrown unchecked and the class fails to load.
			throw new UncheckedIOException(e);
		}
		// AiGlobal.CLUSTER_RANK_FILE_DIR is fixed when first read, so this must come first
		System.setProperty("data.dir", DATA.toString());
	}

	/**
	 * Prefix from System.nanoTime that makes vertex names of this run differ from other rows in
	 * the seeded tables.
	 */
	static final String TAG = "r" + System.nanoTime();
	static final UniService uni = new UniService();
	/**
	 * Uids created by store(), in creation order; remove() deletes whatever is still listed here.
	 */
	static final List<Integer> added = new ArrayList<>();
	// a-b (5), b-c (2), c-a (2), c-d (4): one region; e alone; f-g (2): one region
	static int a, b, c, d, e, f, g, cd;

	static int node(String table, String name) {
		// addVertex returns the uid as text; a non-positive uid fails setup with table and name in
		// the message, and only a passing uid is recorded.
		int uid = Integer.parseInt(uni.addVertex(table, "<params><name>" + TAG + name + "</name><desc>d</desc></params>"));
		assertTrue(uid > 0, table + " " + name);
		added.add(uid);
		return uid;
	}

	static int edge(int parent, int child, int parentWeight, int childWeight) {
		// The direction is XML-escaped (-&gt; for ->); the two weights add up to the matrix value
		// the test expects, e.g. a-b with 2 and 3 gives 5, c-d with 3 and 1 gives 4.
		int uid = Integer.parseInt(uni.addEdge("thyroid_relation", "<edge><parent_uid>" + parent + "</parent_uid><child_uid>"
				+ child + "</child_uid><direction>-&gt;</direction><parent_weight>" + parentWeight
				+ "</parent_weight><child_weight>" + childWeight + "</child_weight></edge>"));
		assertTrue(uid > 0, parent + "->" + child);
		return uid;
	}

	@BeforeAll
	static void store() {
		// e gets no edge so it forms a region alone, and f-g forms a second region apart from a,
		// b, c, d; the uid of c->d is kept in cd to match the tree edge by eid.
		a = node("thyroid", "a");
		b = node("thyroid", "b");
		c = node("thyroid", "c");
		d = node("malady", "d");
		e = node("thyroid", "e");
		f = node("thyroid", "f");
		g = node("malady", "g");
		edge(a, b, 2, 3);
		edge(b, c, 1, 1);
		edge(c, a, 1, 1);
		cd = edge(c, d, 3, 1);
		edge(f, g, 1, 1);
	}

	@AfterAll
	static void remove() throws IOException {
		// No call is made with an empty list, as when store() failed before adding a vertex.
		if (!added.isEmpty()) {
			uni.deleteVertices(added);
		}
		FileUtils.deleteDirectory(DATA.toFile());
	}

	static double at(Matrix m, List<Integer> nodes, int x, int y) {
		// Rows and columns follow the ascending uid order of nodes, so indexOf turns a uid into
		// its matrix index.
		return m.getAsDouble(nodes.indexOf(x), nodes.indexOf(y));
	}

	@Test
	void ranksTheCategoryIntoFilesThatReadBack() throws IOException {
		Path rank = Paths.get(AiGlobal.CLUSTER_RANK_FILE_DIR);
		// When the rank directory already lies under DATA the main entry point is used; otherwise
		// init gets an explicit directory under DATA so no files land elsewhere.
		if (rank.startsWith(DATA)) {
			ClusterRankInit.main(new String[] { "default" });
		} else {
			// AiGlobalSim was read before this class set data.dir (another test in this JVM)
			rank = DATA.resolve("rank");
			assertTrue(new ClusterRankInit().init(rank.toString(), "default"));
		}
		// Ranking one category leaves exactly one subdirectory, named after it.
		assertEquals(Collections.singletonList("default"), Arrays.asList(rank.toFile().list()));

		// The reader is closed by try-with-resources before the second init rewrites the files.
		try (ClusterRankDAO reader = new FileDirectoryClusterRankReader(rank, "default")) {
			assertEquals("default", reader.getCategory());
			// regions
			int r1 = reader.findIdByNode(a);
			int r2 = reader.findIdByNode(e);
			int r3 = reader.findIdByNode(f);
			// Region ids are positive; an unknown uid such as -5 gives -1.
			assertTrue(r1 > 0 && r2 > 0 && r3 > 0);
			assertEquals(r1, reader.findIdByNode(b));
			assertEquals(r1, reader.findIdByNode(c));
			assertEquals(r1, reader.findIdByNode(d));
			assertEquals(r3, reader.findIdByNode(g));
			assertNotEquals(r1, r2);
			assertNotEquals(r1, r3);
			assertNotEquals(r2, r3);
			assertEquals(-1, reader.findIdByNode(-5));

			// matrix of {a, b, c, d}, rows and columns in ascending uid order
			List<Integer> nodes = new ArrayList<>(Arrays.asList(a, b, c, d));
			Collections.sort(nodes);
			Matrix m = reader.findMatrix(r1);
			// The region of a holds a, b, c and d, so its matrix is 4 by 4 and symmetric (a,b and
			// b,a are both 5); the diagonal and pairs without an edge, such as a and d, hold 0.
			assertEquals(4, m.getRowCount());
			assertEquals(4, m.getColumnCount());
			assertEquals(5.0, at(m, nodes, a, b));
			assertEquals(5.0, at(m, nodes, b, a));
			assertEquals(2.0, at(m, nodes, b, c));
			assertEquals(2.0, at(m, nodes, a, c));
			assertEquals(4.0, at(m, nodes, d, c));
			assertEquals(0.0, at(m, nodes, a, d));
			assertEquals(0.0, at(m, nodes, c, c));
			// The lone vertex e gets a 1 by 1 matrix holding 0.
			assertEquals(1, reader.findMatrix(r2).getRowCount());
			assertEquals(0.0, reader.findMatrix(r2).getAsDouble(0, 0));
			// findMatrixByNode groups the uids by region, so a, f and g yield r1 and r3 once each.
			assertEquals(Set.of(r1, r3), reader.findMatrixByNode(Arrays.asList(a, f, g)).keySet());
			assertNull(reader.findMatrix(-1));

			// maximum spanning tree rooted at the most connected node c (2 + 2 + 4)
			Tree<Integer, EdgeData> tree = reader.findTree(r1);
			assertEquals(c, tree.getRoot());
			assertEquals(Set.of(a, b, c, d), Set.copyOf(tree.getVertices()));
			assertEquals(c, tree.getParent(d));
			assertEquals(c, tree.getParent(a));
			// The tree keeps a-b (5), c-d (4) and one weight-2 edge; the test expects c-a, so b
			// hangs below a.
			assertEquals(a, tree.getParent(b));
			EdgeData toD = tree.getParentEdge(d);
			assertEquals(cd, toD.getEid());
			assertEquals(c, toD.getParentId());
			assertEquals(d, toD.getChildId());
			// freq of the tree edge is the summed weight of c->d, 3 + 1 = 4.
			assertEquals(4.0, toD.get("freq", Double.class));
			LCA<Integer, EdgeData> lca = reader.findLCA(r1);
			// In the tree c->a->b, c->d the common ancestor of b and d is c, of b and a is a; a
			// vertex of another region gives null.
			assertEquals(c, lca.getLCA(b, d));
			assertEquals(a, lca.getLCA(b, a));
			assertNull(lca.getLCA(b, e));
			assertEquals(e, reader.findTree(r2).getRoot());
			assertEquals(1, reader.findTree(r2).getVertexCount());
			assertEquals(f, reader.findTree(r3).getRoot());

			// as TestClusterRankTree: ids 1, 2, ... each with a connected tree whose vertices have a
			// common ancestor, the root
			int i = 1;
			// Region ids are walked from 1 until findTree gives null; each tree must be a single
			// weak component, and folding the LCA over all its vertices must end at the root.
			while (reader.findTree(i) != null) {
				Tree<Integer, EdgeData> t = reader.findTree(i);
				assertEquals(1, new WeakComponentClusterer<Integer, EdgeData>().transform(t).size(), "cluster " + i);
				LCA<Integer, EdgeData> l = reader.findLCA(i);
				Integer ancestor = t.getRoot();
				for (Integer v : t.getVertices()) {
					ancestor = l.getLCA(ancestor, v);
				}
				assertEquals(t.getRoot(), ancestor);
				i++;
			}
			// The walk must have passed all three region ids, so none of them lies beyond a gap.
			assertTrue(i > Math.max(r1, Math.max(r2, r3)));
		}

		// ranking again replaces the clusters: e, deleted, is in none
		assertEquals("3", uni.deleteVertices(List.of(e)));
		// e is taken out of added so remove() does not delete it a second time.
		added.remove(Integer.valueOf(e));
		// init into the same directory again must overwrite it: still one category directory, e
		// has no region, and a still shares its region with d.
		assertTrue(new ClusterRankInit().init(rank.toString(), "default"));
		assertEquals(Collections.singletonList("default"), Arrays.asList(rank.toFile().list()));
		try (ClusterRankDAO reader = new FileDirectoryClusterRankReader(rank, "default")) {
			assertEquals(-1, reader.findIdByNode(e));
			assertTrue(reader.findIdByNode(a) > 0);
			assertEquals(reader.findIdByNode(a), reader.findIdByNode(d));
		}
		assertTrue(new File(rank.toFile(), "default/nodes.index").isFile());
	}
}
