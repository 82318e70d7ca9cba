/*
 * Saves a single path tree 1 -> 2 -> 3 to a cluster store on disk, then runs two local tree
 * finders on a two-piece prompt. PromptLocalTreeFinder must treat all pieces together and return
 * the two rootings of the pair of nodes, while StackingLocalTreeFinder returns nothing for the
 * same prompt. A finder whose node list leaves out a named node returns nothing.
 */
package ai.simulate.localtree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.dao.asynchron.StructProbEntry;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.cluster.NodeRegion;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.learning.text.SubstitutionString;
import ai.simulate.montecarlo.TrackingMonteCarloSimulator;

import edu.uci.ics.jung.graph.DelegateTree;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.ujmp.core.SparseMatrix;

/**
 * A prompt in two pieces, each naming one node of the cluster tree 1 -&gt; 2 -&gt; 3.
 */
class PromptLocalTreeFinderTest {

	/**
	 * Each piece is its word followed by 吗, with position 0 substituted by node uid and carrying
	 * the word as its text.
	 */
	static SubstitutionString piece(String word, int uid) {
		return new SubstitutionString(word + "吗", Map.of(0, uid), Map.of(0, word));
	}

	@Test
	void thePiecesOfAPromptMakeOneGroup() throws Exception {
		// The store lives in a fresh temporary folder, which finally deletes whatever the outcome.
		Path dir = Files.createTempDirectory("prompt");
		try (FileDirectoryClusterRankReader dao = new FileDirectoryClusterRankReader(dir, "c")) {
			DelegateTree<Integer, EdgeData> path = new DelegateTree<>();
			path.addVertex(1);
			path.addChild(new EdgeData(-1, 1, 2, EdgeDirection.PARENT_TO_CHILD), 1, 2);
			path.addChild(new EdgeData(-1, 2, 3, EdgeDirection.PARENT_TO_CHILD), 2, 3);
			// The region of nodes 1, 2 and 3 is saved with an all-zero 3 by 3 sparse matrix and
			// the path as its only tree.
			dao.save(new NodeRegion(Arrays.asList(1, 2, 3)), SparseMatrix.Factory.zeros(3, 3), Collections.singletonList(path));
			List<SubstitutionString> prompt = Arrays.asList(piece("甲", 1), piece("乙", 2));
			TrackingMonteCarloSimulator simulator = new TrackingMonteCarloSimulator();

			// piece by piece no group has two nodes
			assertTrue(new StackingLocalTreeFinder(Arrays.asList(1, 2, 3), dao, simulator).findTrees(prompt).isEmpty());
			// Encodings read parent(child): 1(2) roots the pair at node 1, 2(1) at node 2.
			List<StructProbEntry> found = new ArrayList<>(new PromptLocalTreeFinder(Arrays.asList(1, 2, 3), dao, simulator).findTrees(prompt));
			assertEquals(Set.of("1(2)", "2(1)"), found.stream().map(StructProbEntry::getEncoding).collect(Collectors.toSet()));
			// the upper node is the likelier root
			assertEquals("1(2)", found.get(0).getEncoding());
			// Only these two rootings are found, and their conditional probabilities together make
			// one.
			assertEquals(1.0, found.stream().mapToDouble(StructProbEntry::getConditionalProb).sum(), 1e-9);
			// a node not among the finder's nodes does not count
			assertTrue(new PromptLocalTreeFinder(Arrays.asList(1, 3), dao, simulator).findTrees(prompt).isEmpty());
		} finally {
			FileUtils.deleteDirectory(dir.toFile());
		}
	}
}
