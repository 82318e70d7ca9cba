/*
 * Runs one fixed Chinese phrase through fuzzy dictionary substitution, turns the first substituted
 * result into an id list, and prints the possible words that StructureUtil builds from those ids
 * and the ids DictZindex maps them to.
 */
package ai.test.service;

import ai.index.DictZindex;
import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;
import ai.utils.joins.StructureUtil;

import java.util.Arrays;
import java.util.List;

public class TestWordSelection {
	
	public static void main(String[] argv){
		String test = "年龄性别学历收入职业";
		SubstitutionString substituted = SubstitutionUtil
				.parallelFuzzySubstituteDict(Arrays.asList(test)).get(0);
		List<Integer> dids = SubstitutionUtil.substitutedStringtoUidList(substituted);
		System.out.println(StructureUtil.generatePossibleWords(dids,new DictZindex().getNidByDid(dids)));
	}
}
