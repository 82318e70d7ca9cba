/*
 * Runs a one-off check of the structure selector on a fixed sentence. The sentence is broken into
 * short phrases, and the distinct phrases are filtered by a StructureTreeSelector backed by a
 * caching structure DAO and a frequency table. The result map is re-encoded through TreeXmlUtil
 * and printed group by group. Each pair's full UID encoding is then mapped to its plain-text
 * encoding, and that map is printed.
 */
package ai.test.simulate;

import ai.dao.asynchron.FrequencyTable;
import ai.dao.asynchron.StructureFrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.dao.joins.StructCachingFactorsDao;
import ai.dao.joins.StructFactorsDao;
import ai.learning.select.InputFilter;
import ai.learning.select.StructurePlainTextUIDPair;
import ai.learning.select.StructureTreeSelector;
import ai.test.TestUtil;
import ai.utils.StringUtils;
import ai.utils.TreeXmlUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestStructSelector extends TestUtil{
	public static void main(String[] argv) {
		String text = "本店所有产品是在自然光下实物拍摄的";
		
		FactorsDao structDao = new StructCachingFactorsDao(new StructFactorsDao());
		// The capacity works out to 500 * 1024 * 1000 = 512,000,000; its unit is whatever
		// StructureFrequencyTable takes.
		FrequencyTable<Double> structureFreqTable = new StructureFrequencyTable(500 * 1024 * 1000);
		// list all distinct tokens as a unique set
		Set<String> parts = new HashSet<String>(StringUtils.toShortPhrase(text));
		
		InputFilter<Map<String, List<StructurePlainTextUIDPair>>> filter = new StructureTreeSelector(structDao, structureFreqTable);
		Map<String, ? extends Collection<StructurePlainTextUIDPair>> result = filter.filter(parts);
		
		// filtered result & debug output
		System.out.println(" Filter Size : " + result.size());
		
		// result is reassigned here, so the group sizes printed below come from the re-encoded map
		// and not from the filter's output.
		result = TreeXmlUtil.tree2XmlStructEncoding(result);
		
		Map<String, String> selectedEncodings = new HashMap<String, String>();
		for (Map.Entry<String, ? extends Collection<StructurePlainTextUIDPair>> e : result.entrySet()) {
			String key = e.getKey();
			System.out.println("[DEBUG] " + key + "  with size : " + e.getValue().size());
			for (StructurePlainTextUIDPair p : e.getValue()) {
				String uids = p.getFullUidEncoding(); String desc = p.getPlainTextEncoding();
				// When two pairs share a full UID encoding, the later pair's plain text replaces
				// the earlier one, so the printed map can hold fewer entries than there are pairs.
				selectedEncodings.put(uids, desc);
			}
		}
		System.out.println(selectedEncodings);
	}
	
	
	
}
