/*
 * Runs prompt-style tree finding on sample questions. A PromptLocalTreeFinder is built for the
 * "bj_gov" category from its nodes, the cluster-rank reader and a Monte Carlo simulator. Each
 * question goes through getSentences to become filtered substitution strings, then through
 * findTrees. Every StructProbEntry returned is printed.
 */
package ai.test.learn;

import ai.dao.asynchron.StructProbEntry;
import ai.dao.store.NodeRepository;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;
import ai.simulate.localtree.LocalTreeFinder;
import ai.simulate.localtree.PromptLocalTreeFinder;
import ai.simulate.montecarlo.TrackingMonteCarloSimulator;
import ai.utils.AiGlobal;
import ai.utils.StringUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TestPromptLocalTreeFinder {

	protected static LocalTreeFinder<SubstitutionString> finder;
	private static String _MAPDIR=AiGlobal.CLUSTER_RANK_FILE_DIR;
	
	/**
	 * Two phrasings of one question, differing in wording and punctuation, so their printed
	 * structures can be compared.
	 */
	private static String[] test_strs = {"政务云使用单位多少个",
							"政务云使用单位有多少?"
							};
	
	public static void main(String[] args) throws IOException{
		Path path=Paths.get(_MAPDIR);
		String category="bj_gov";
		ClusterRankDAO dao = new FileDirectoryClusterRankReader(path,category);
		
		finder = new PromptLocalTreeFinder(new NodeRepository()
				.findNodesByCategory(category),dao,new TrackingMonteCarloSimulator());
		
		for (String question : test_strs) {
			List<SubstitutionString> sentences = getSentences(question);
			Collection<StructProbEntry> structs = finder.findTrees(sentences);
			
			for(StructProbEntry entry:structs){
				System.out.println("StructProbEntry: "+entry);
			}
		}
	}
	
	/**
	 * Cuts the question into short phrases, splits each by language into search text, and collects
	 * all parts. It then runs parallelFuzzySubstitution, not the dictionary variant the article
	 * learner uses, and filters the result.
	 */
	public static List<SubstitutionString> getSentences(String question){
		//tune of phrase substitution
		List<String> sentces = StringUtils
				.toShortPhrase(question);
		// Prints the short phrases so the input to substitution can be checked.
		System.out.println(sentces);

		List<String> phrases = new ArrayList<String>();
		for (String text : sentces) {
			List<String> parts = StringUtils
					.toSearchText(StringUtils.splitByLang(text));
			phrases.addAll(parts);
		}
		List<SubstitutionString> substituted = 
				SubstitutionUtil.parallelFuzzySubstitution(phrases);
		substituted=SubstitutionUtil.filter(substituted);
		
		return substituted;
	}
}
