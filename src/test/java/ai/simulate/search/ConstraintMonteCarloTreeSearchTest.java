package ai.simulate.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.cluster.NodeRegion;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;

import edu.uci.ics.jung.graph.DelegateTree;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.ujmp.core.SparseMatrix;

/**
 * Random walks on a star cluster tree: centre 1, leaves 2 (edge weight 2), 3 and 4 (weight 1).
 */
class ConstraintMonteCarloTreeSearchTest {

	@Test
	void ranksAreSharesOfTheStepsOntoTheNodesWeighedByTheEdges() throws Exception {
		Path dir = Files.createTempDirectory("ranker");
		try (FileDirectoryClusterRankReader dao = new FileDirectoryClusterRankReader(dir, "c")) {
			DelegateTree<Integer, EdgeData> star = new DelegateTree<>();
			star.addVertex(1);
			for (int leaf = 2; leaf <= 4; leaf++) {
				EdgeData e = new EdgeData(-1, 1, leaf, EdgeDirection.PARENT_TO_CHILD);
				e.set("freq", leaf == 2 ? 2.0 : 1.0);
				star.addChild(e, 1, leaf);
			}
			dao.save(new NodeRegion(Arrays.asList(1, 2, 3, 4)), SparseMatrix.Factory.zeros(4, 4), Collections.singletonList(star));

			Map<Integer, Double> ranks = new ConstraintMonteCarloTreeSearch(dao, 100, 100).rankNodes(Arrays.asList(2, 1, 3, 2, 99));
			// each node once, in order; 99 is in no cluster; 4 is walked over but not ranked
			assertEquals(Arrays.asList(2, 1, 3, 99), List.copyOf(ranks.keySet()));
			assertEquals(1.0, ranks.values().stream().mapToDouble(Double::doubleValue).sum(), 1e-9);
			assertEquals(0.0, ranks.get(99));
			// every other step is onto the centre; from it 2 is taken twice as often as 3
			assertTrue(ranks.get(1) > 0.5, ranks.toString());
			assertTrue(ranks.get(2) > 1.5 * ranks.get(3) && ranks.get(2) < 2.5 * ranks.get(3), ranks.toString());

			assertEquals(Map.of(99, 0.0), new ConstraintMonteCarloTreeSearch(dao, 10, 10).rankNodes(Arrays.asList(99)));
		} finally {
			FileUtils.deleteDirectory(dir.toFile());
		}
	}
}
