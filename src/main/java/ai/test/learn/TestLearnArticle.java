/*
 * Learns structures from six sample text files. A ProbablisticLocalTreeFinder is built from
 * word-probability and node-frequency tables, the default category's nodes, the cluster-rank
 * reader, the shared structure frequency table and a Monte Carlo simulator. Each file is cut into
 * short phrases, and each phrase is split by language into search text. That text goes through
 * fuzzy dictionary substitution and the filter, then to a LearnArticleProducer using the finder.
 * The string pairs it returns go one by one to a LearnArticleConsumer. Both are cleaned up only
 * after every file is done.
 */
package ai.test.learn;

import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.asynchron.StructureFrequencyTable;
import ai.dao.store.NodeRepository;
import ai.index.StructureDict;
import ai.index.cluster.NodeRegionMerger;
import ai.index.cluster.NodeRegionMergers;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.keywords.SubstitutionUtil;
import ai.learning.impl.LearnArticleConsumer;
import ai.learning.impl.LearnArticleProducer;
import ai.learning.text.SubstitutionString;
import ai.simulate.localtree.LocalTreeFinder;
import ai.simulate.localtree.ProbablisticLocalTreeFinder;
import ai.simulate.montecarlo.TrackingMonteCarloSimulator;
import ai.utils.AiGlobal;
import ai.utils.FileUtils;
import ai.utils.StringUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class TestLearnArticle {
	
	private static String _MAPDIR=AiGlobal.CLUSTER_RANK_FILE_DIR;
	
	/**
	 * Given to the finder, so counts gathered while finding trees build up across all six files in
	 * this one table.
	 */
	protected static IndexedFrequencyTable<Double> structFreqTable 
		= new StructureFrequencyTable(512000000);
	
	protected static StructureDict structDict = new StructureDict();

	protected static NodeRegionMerger merger=NodeRegionMergers.getMerger();
	
	protected static LocalTreeFinder<SubstitutionString> finder;
	protected static String[] paths = { 
		"D:/Test/sample/demo1.txt", 
		"D:/Test/sample/demo2.txt",
		"D:/Test/sample/demo3.txt", 
		"D:/Test/sample/demo4.txt",
		"D:/Test/sample/demo5.txt",
		"D:/Test/sample/demo6.txt"};
	
	private static int _APPROACH_UID=1;
	
	public static void main(String[] argv) throws Exception {
		Path path=Paths.get(_MAPDIR);
		String category=AiGlobal.CATEGORY_DEFAULT;
		ClusterRankDAO dao = new FileDirectoryClusterRankReader(path,category);
		StructWordProbTable structWordTable = new StructWordProbTable();
		StructNodeFreqTable structNodeTable = new StructNodeFreqTable();
		
		// The finder is a static field and is set here before the producer that uses it is built.
		finder = new ProbablisticLocalTreeFinder(structWordTable,
			structNodeTable, new NodeRepository()
				.findNodesByCategory(category),dao,structFreqTable,new TrackingMonteCarloSimulator());
		
		LearnArticleProducer producer=new LearnArticleProducer(finder,8);
		LearnArticleConsumer consumer=new LearnArticleConsumer();
		
		for(String file: paths) {
			String article=FileUtils.ReadFile(file);
			List<String> sentces = StringUtils.toShortPhrase(article);
			System.out.println(sentces);
			
			List<String> phrases = new ArrayList<String>();
			for (String text : sentces) {
				// Each short phrase may yield several search-text parts, and all of them go into
				// one flat list.
				List<String> parts = StringUtils.toSearchText(StringUtils.splitByLang(text));
				phrases.addAll(parts);
			}
			List<SubstitutionString> substituted= 
					SubstitutionUtil.parallelFuzzySubstituteDict(phrases);
			substituted=SubstitutionUtil.filter(substituted);
			
			// Copied into an ArrayList because consume takes that type, not a List.
			producer.consume(new ArrayList<SubstitutionString>(substituted));
			
			// consume and produce are called one after the other on this thread, so each file's
			// pairs are handled before the next file is read.
			for(Pair<String,String> pair: producer.produce()){
				consumer.consume(pair);
			}
		}
		
		// Skipped if any file throws, since main lets the exception escape.
		producer.cleanup();
		consumer.cleanup();
	}
	
}
