/*
 * Runs UID substitution on one Chinese sample string, re-encodes the first result with UniHash
 * full-text encoding and prints it.
 */
package ai.test.learn;

import ai.index.unindex.impl.UniHash;
import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;

import java.util.Arrays;

public class TestFullTextSubstitution {
	public static void main(String[] argv){
		// next() throws NoSuchElementException if substitution returns an empty collection.
		SubstitutionString subed = SubstitutionUtil.parallelSubstituteUID(Arrays.asList("新能源能源")).iterator().next();
		
		System.out.println(SubstitutionUtil.substituteNodeFullTextEncoding(subed, new UniHash()).toFullString());
	}
}
