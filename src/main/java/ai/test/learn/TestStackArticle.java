/*
 * Learns structures from six sample text files with a stacking finder. The finder is built from
 * the default category's nodes, the cluster-rank reader and a Monte Carlo simulator. Each file is
 * cut into short phrases, and each phrase is split by language into search text. The text goes
 * through parallel fuzzy substitution and the filter, then to a StackArticleProducer. Each list of
 * StructProbEntry it returns goes to a StackArticleConsumer, which writes into the shared
 * structure frequency table. Cleanup runs once after the last file.
 */
package ai.test.learn;

import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.StructProbEntry;
import ai.dao.asynchron.StructureFrequencyTable;
import ai.dao.store.NodeRepository;
import ai.index.StructureDict;
import ai.index.cluster.NodeRegionMerger;
import ai.index.cluster.NodeRegionMergers;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.keywords.SubstitutionUtil;
import ai.learning.impl.StackArticleConsumer;
import ai.learning.impl.StackArticleProducer;
import ai.learning.text.SubstitutionString;
import ai.simulate.localtree.LocalTreeFinder;
import ai.simulate.localtree.StackingLocalTreeFinder;
import ai.simulate.montecarlo.TrackingMonteCarloSimulator;
import ai.utils.AiGlobal;
import ai.utils.FileUtils;
import ai.utils.StringUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class TestStackArticle {
	
	private static String _MAPDIR=AiGlobal.CLUSTER_RANK_FILE_DIR;
	
	/**
	 * Passed to the consumer, so results from all six files build up in this one table.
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
	
	private static int _APPROACH_UID=4;
	
	public static void main(String[] argv) throws Exception {
		Path path=Paths.get(_MAPDIR);
		String category=AiGlobal.CATEGORY_DEFAULT;
		ClusterRankDAO dao = new FileDirectoryClusterRankReader(path,category);
		// Unlike TestLearnArticle, the finder gets no word or node probability tables.
		finder=new StackingLocalTreeFinder(new NodeRepository().findNodesByCategory(category),dao,new TrackingMonteCarloSimulator());
		
		StackArticleProducer producer=new StackArticleProducer(finder,8);
		StackArticleConsumer consumer=new StackArticleConsumer(structFreqTable);
		
		for(String file: paths) {
			String article=FileUtils.ReadFile(file);
			List<String> sentces = StringUtils.toShortPhrase(article);
			System.out.println(sentces);
			
			List<String> phrases = new ArrayList<String>();
			for (String text : sentces) {
				List<String> parts = StringUtils.toSearchText(StringUtils.splitByLang(text));
				phrases.addAll(parts);
			}
			List<SubstitutionString> substituted= 
					SubstitutionUtil.parallelFuzzySubstitution(phrases);
			substituted=SubstitutionUtil.filter(substituted);
			
			producer.consume(new ArrayList<SubstitutionString>(substituted));
			// Each produced element is a list of entries for the consumer, and the producer runs
			// on this thread before the next file is read.
			for(ArrayList<StructProbEntry> entries: producer.produce()){
				consumer.consume(entries);
			}
		}
		
		// Skipped if any file throws, since main lets the exception escape.
		producer.cleanup();
		consumer.cleanup();
	}
	
}
