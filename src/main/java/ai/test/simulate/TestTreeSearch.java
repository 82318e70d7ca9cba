/*
 * Drives a tree search from the command line, where the first argument picks one of three
 * categories. Each category has its own fixed keyword list, proximity matcher and searcher.
 * "smartmp" uses a matcher built from an empty parameter map and a PRTreeSearch. "smartqa" and
 * "smartrw" build the same matcher from a caching node DAO, a phrase frequency table, a UniHash
 * and residual filter settings; they differ only in their keywords and in using QATreeSearch or
 * KGTreeSearch. All three read cluster ranks through one FileDirectoryClusterRankReader, and
 * initProxool runs before any reader or DAO is built.
 */
package ai.test.simulate;

import ai.dao.asynchron.SelectedPhraseFrequencyTable;
import ai.dao.joins.NodeCachingFactorsDao;
import ai.dao.joins.NodeFactorsDao;
import ai.edge.impl.EdgeData;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.index.unindex.impl.UniHash;
import ai.learning.select.ResidNodeFilterParam;
import ai.simulate.search.InputProximityMatcher;
import ai.simulate.search.InputProximityMatchers;
import ai.simulate.search.KGTreeSearch;
import ai.simulate.search.PRTreeSearch;
import ai.simulate.search.QATreeSearch;
import ai.simulate.search.TreeSearch;
import ai.simulate.search.TreeSearchResult;
import ai.utils.AiGlobal;
import ai.utils.TreeXmlUtil;

import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

public class TestTreeSearch {
	
	/**
	 * Directory of the cluster rank files; main turns it into the Path handed to the reader.
	 */
	private static String _MAPDIR = AiGlobal.CLUSTER_RANK_FILE_DIR;
	
	public static void main(String[] argv) {
		if(argv.length < 1){
			System.out.println("Please specify category") ;
			return;
		}
		String option = argv[0];
		
		initProxool();
		Path path = Paths.get(_MAPDIR);
		String category = null; String[] keywords = null;
		if (option.equals("smartmp")) {
			category = "smartmp";
		}
		else if(option.equals("smartqa")){category = "smartqa";}
		else if(option.equals("smartrw")){category = "smartrw";}
		
		InputProximityMatcher<? super String> matcher = null;
		TreeSearch<String, Integer, Double> searcher = null;
		FileDirectoryClusterRankReader dao = null;
		try {
			// An IOException is printed and not rethrown, so execution continues with dao left
			// null.
			dao = new FileDirectoryClusterRankReader(path, category);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		if (category.equals("smartmp")) {
			keywords = new String[] {"ERROR: Could not allocate internal TPINIT typed buffer"
					, "during shutdown, memory could not be allocated for an internal data structure"
					, "remove processes that may be tying up physical memory"
					, "ensure that the application ipc key is correct"
					, "verify that the unix sysgen process sizing parameters are correct"};
			
			Map<String, Object> params = new HashMap<String, Object>();
			 
			matcher = InputProximityMatchers.getProximityMatcher(String.class, 3, params);
			searcher = new PRTreeSearch(matcher, dao);
		}
		else if(category.equals("smartqa")){
			keywords = new String[] {"我们由制造商直接供货质量"};
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("factorsDao" , new NodeCachingFactorsDao(new NodeFactorsDao()));
			// The capacity is 1024 * 5000 = 5,120,000; the smartrw branch below builds an
			// identical table.
			params.put("freqTable" , new SelectedPhraseFrequencyTable(1024* 5000));
			params.put("unihash" , new UniHash());
			ResidNodeFilterParam param = new ResidNodeFilterParam(8, 0.05, 2) ;
			params.put("residParam" , param);
			matcher = InputProximityMatchers.getProximityMatcher(String.class, 5, params);
			searcher = new QATreeSearch(matcher, dao);
		}
		else if(category.equals("smartrw")){
			keywords = new String[] {"因为" , "所以"};
			Map<String, Object> params = new HashMap<String, Object>();
				params.put("factorsDao" , new NodeCachingFactorsDao(new NodeFactorsDao()));
				params.put("freqTable" , new SelectedPhraseFrequencyTable(1024* 5000));
				params.put("unihash" , new UniHash());
				ResidNodeFilterParam param = new ResidNodeFilterParam(8, 0.05, 2) ;
				params.put("residParam" , param);
			matcher = InputProximityMatchers.getProximityMatcher(String.class, 5, params);
			searcher = new KGTreeSearch(matcher, dao);
		}
		testSearch(path , category , keywords , matcher , searcher);
	}
	
	/**
	 * Passes the keywords as a list to searchTree and prints every result tree as text in one
	 * call. It then prints each cluster in turn with its vertex count, weight, and XML and text
	 * forms. The returned value is the empty string held in myResult.
	 */
	private static String testSearch(Path path, String category , String[] keywords, InputProximityMatcher<? super String> matcher, TreeSearch<String, Integer, Double> searcher) {
		String myResult = "";
		List<TreeSearchResult> searchResults = searcher.searchTree(Arrays.asList(keywords));
		
		List<Tree<Integer, EdgeData>> trees = new ArrayList<Tree<Integer, EdgeData>>();
		for(TreeSearchResult r : searchResults) {
			trees.add(r.getTree());
		}
		System.out.println("As Texts:");
		System.out.println(TreeXmlUtil.tree2Text(trees));
		
		System.out.print("-------------------------------------------");
		int count = 0;
		for(TreeSearchResult cluster : searchResults) {
			// The pre-increment numbers clusters from 1.
			System.out.println("\nNext Cluster:" + (++count));
			System.out.println("Size: " + cluster.getTree().getVertexCount());
			System.out.println("Weight:" + cluster.getWeight());
			System.out.println("Normalized Weight:" + cluster.getWeight());
			TreeXmlUtil.printXml(cluster.getTree());
			TreeXmlUtil.printText(cluster.getTree());
		}
		
		return myResult;
		
	}
	
	/**
	 * Loads the Proxool pool settings from the relative path WebRoot/WEB-INF/proxool.xml, so that
	 * path resolves against the working directory. A ProxoolException is printed and not rethrown.
	 */
	public static void initProxool() {
		try {
			JAXPConfigurator.configure("WebRoot/WEB-INF/proxool.xml", false);
		}
		catch (ProxoolException e) {
			e.printStackTrace();
		}
	}
}
