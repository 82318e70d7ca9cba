/*
 * Loads the base factor graph stored under key 3, substitutes three characters into it, and prints
 * both its structural options and the weight of one bracketed structure, each scored against a
 * phrase frequency table.
 */
package ai.test.simulate;

import ai.bean.joins.FactorGraph;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.SelectedPhraseFrequencyTable;
import ai.dao.joins.NodeFactorsDao;
import ai.learning.select.LearningSelectUtil;

import java.sql.SQLException;
import java.util.Arrays;

public class TestFactorGraph {
	public static void main(String[] argv) throws SQLException{
		FactorGraph fGraph = LearningSelectUtil
				.loadBaseFactorGraphs(Arrays.asList(3), new NodeFactorsDao()).get(3);
		
		IndexedFrequencyTable<Double> freqTable = 
				new SelectedPhraseFrequencyTable(5120000);
		
		// substitute's result is reassigned, so both calls below use the substituted graph; the
		// bracket string groups the first two characters before joining the third.
		fGraph = fGraph.substitute(Arrays.asList("热", "带", "鳖"));
		System.out.println(LearningSelectUtil.getStructuralOptions(fGraph,freqTable));
		System.out.println(LearningSelectUtil.calculateFactorWeight(fGraph, "((热)(带))(鳖)", freqTable));
	}
}
