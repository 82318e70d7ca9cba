/*
 * Opens the cluster rank files of the default category and builds a probabilistic local tree
 * finder from the word and node probability tables, that category's nodes, the same reader, a
 * structure frequency table and a Monte Carlo simulator. It runs the finder on fuzzily substituted
 * short phrases taken from a fixed text and prints the size, words, node set, encoding and
 * conditional probability of each entry. The reader is closed last.
 */
package ai.test.simulate;

import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructProbEntry;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.asynchron.StructureFrequencyTable;
import ai.dao.asynchron.WordStructProbEntry;
import ai.dao.store.NodeRepository;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;
import ai.simulate.localtree.LocalTreeFinder;
import ai.simulate.localtree.ProbablisticLocalTreeFinder;
import ai.simulate.montecarlo.MonteCarloSimulator;
import ai.utils.AiGlobal;
import ai.utils.StringUtils;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;

public class TestLocalTreeSearch {
	private static String _MAPDIR = AiGlobal.CLUSTER_RANK_FILE_DIR;
	
	
	public static void main(String[] argv) throws IOException{
		// The reader supplies the category for the node lookup and is also handed to the finder,
		// so it has to stay open until findTrees returns.
		ClusterRankDAO dao = new FileDirectoryClusterRankReader(Paths.get(_MAPDIR), AiGlobal.CATEGORY_DEFAULT);
		StructureFrequencyTable structFreq = new StructureFrequencyTable(1000);
		LocalTreeFinder<SubstitutionString> treeFinder = new ProbablisticLocalTreeFinder(
				new StructWordProbTable(), 
				new StructNodeFreqTable(), 
				new NodeRepository().findNodesByCategory(dao.getCategory()), 
				dao, 
				structFreq, 
				new MonteCarloSimulator());
		
		// The text is four sentences, each ending with a period; toShortPhrase turns it into the
		// phrase list that is substituted in parallel before the search.
		String text = "年龄性别学历收入职业. 收入职业家庭频率金额. 学历收入职业家庭频率. 的新型肺炎疫情期间.";
		Collection<StructProbEntry> trees = treeFinder.findTrees(SubstitutionUtil
				.parallelFuzzySubstituteDict(StringUtils.toShortPhrase(text)));
		for (StructProbEntry sc: trees) {
			// Any entry that is not a WordStructProbEntry throws ClassCastException here.
			WordStructProbEntry c = (WordStructProbEntry) sc;
			System.out.println("\n\nNext Cluster");
			System.out.println("Size: " + c.getNodeSet().size());
			System.out.println("Words: " + c.getWords());
			System.out.println("Nodes: " + c.getNodeSet());
			System.out.println("Encoding: " + c.getEncoding());
			System.out.println("Probability:" + c.getConditionalProb());
		}
		
		// This close runs only when everything above completes without throwing.
		dao.close();
	}
}
