package ai.utils;

import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;

import java.util.List;

/**
 * The nodes of a SubstitutionString whose ids are node uids (as SubstitutionUtil.parallelFuzzySubstitution
 * makes them): its ids in position order.
 */
public class DefaultSubstitutionStringConverter implements NodeConverter<SubstitutionString> {

	public List<Integer> toNodes(SubstitutionString item) {
		return SubstitutionUtil.substitutedStringtoUidList(item);
	}
}
