/*
 * Builds a proximity matcher from a parameter map, matches one fixed keyword string against every
 * node of the default category, then divides each score by the total. The map holds the factors
 * DAO, frequency table, UniHash and residual filter parameters under string keys, so keys and
 * value types must match what the matcher factory reads. The ClusterRank is built from the file
 * reader before the matcher is created.
 */
package ai.test.simulate;

import ai.dao.asynchron.SelectedPhraseFrequencyTable;
import ai.dao.joins.NodeCachingFactorsDao;
import ai.dao.joins.NodeFactorsDao;
import ai.dao.store.NodeRepository;
import ai.index.rank.ClusterRank;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.index.unindex.impl.UniHash;
import ai.learning.select.ResidNodeFilterParam;
import ai.simulate.search.InputProximityMatcher;
import ai.simulate.search.InputProximityMatchers;
import ai.utils.AiGlobal;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

public class TestFindAncestor {
	private static String _CATEGORY = AiGlobal._CATEGORIES[3];
	private static String _MAPDIR = AiGlobal.CLUSTER_RANK_FILE_DIR;
	private static final boolean SMA_ALL_DATA = false;
	
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws IOException {
		String[] keywords = {"我们由制造商直接供货质量"};
		String category = AiGlobal.CATEGORY_DEFAULT;
		
		// 0. Create matcher, requires configuration.
		Map<String, Object> params = new HashMap<>();
		params.put("factorsDao", new NodeCachingFactorsDao(new NodeFactorsDao()));
		params.put("freqTable", new SelectedPhraseFrequencyTable(5120000));
		params.put("unihash", new UniHash());
		ResidNodeFilterParam param = new ResidNodeFilterParam(8, 0.05, 2.0);
		params.put("residParam", param);

		Path path = Paths.get(_MAPDIR);
		
		ClusterRankDAO dao = new FileDirectoryClusterRankReader(path, category);
		// The new ClusterRank is not stored, so only the work done inside its constructor has any
		// effect here.
		new ClusterRank(dao);
		
		InputProximityMatcher<? super String> matcher = 
				InputProximityMatchers.getProximityMatcher(String.class, 5, params);
		
		// All nodes of the category are loaded and scored against the one-element keyword list;
		// the result maps node ids to scores.
		Map<Integer, Double> result = matcher.match(Arrays.asList(keywords), 
				new NodeRepository().findNodesByCategory(category));
		
		// Scores {1: 2.0, 2: 6.0} give sum 8.0 and normalized values {1: 0.25, 2: 0.75}. An empty
		// result leaves the map empty, and a zero sum yields NaN or infinite values.
		Map<Integer, Double> normedResult = new HashMap<>();
		double sum = 0;
		for (Entry<Integer, Double> e: result.entrySet()) {
			sum += e.getValue();
		}
		for (Entry<Integer, Double> e: result.entrySet()) {
			normedResult.put(e.getKey(), e.getValue()/sum);
		}
		
	}
	
	/**
	 * Configures the Proxool pool from an XML path that is resolved against the working directory,
	 * with validation off; a ProxoolException is only printed.
	 */
	public static void initProxool(){
		try {
			JAXPConfigurator.configure("WebRoot/WEB-INF/proxool.xml", false);
		} catch (ProxoolException e) {
			e.printStackTrace();
		}
	}

}
