/*
 * Command-line driver that picks a tree selector from the first argument. "single" builds a
 * SingleSelectHybridTreeSelector on a plain NodeFactorsDao and prints the filter result for one
 * phrase. "hybrid" builds a HybridProbableTreeSelector on a caching DAO and prints the XML form of
 * the trees selected for five phrases. Other arguments do nothing, and a missing argument prints a
 * usage hint.
 */
package ai.test.simulate;

import ai.client.AiServiceCall;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.SelectedPhraseFrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.dao.joins.NodeCachingFactorsDao;
import ai.dao.joins.NodeFactorsDao;
import ai.index.unindex.impl.UniHash;
import ai.learning.select.HybridProbableTreeSelector;
import ai.learning.select.ResidNodeFilterParam;
import ai.learning.select.SingleSelectHybridTreeSelector;
import ai.test.TestUtil;
import ai.utils.TreeXmlUtil;

import com.google.gson.Gson;

import java.util.Arrays;

public class TestNodeSelector extends TestUtil {
	public static void main(String[] argv){
		
		if (argv.length < 1) {
			System.out.println("Please specify single or hybrid");
			return;
		}
		
		String option = argv[0];
		// equals is case-sensitive, so "Single" or "HYBRID" falls through and the program exits
		// silently.
		if (option.equals("single")) {
			single(argv);
		} else if (option.equals("hybrid")) {
			hybrid(argv);
		}
	}

	public static void single(String[] argv){
		new AiServiceCall();// a dummy statement to force the static initialization.

		IndexedFrequencyTable<Double> freqTable = 
				new SelectedPhraseFrequencyTable(5120000);
		
		FactorsDao dao = new NodeFactorsDao();
		
		UniHash uniHash = new UniHash();
		
		SingleSelectHybridTreeSelector selector = 
				new SingleSelectHybridTreeSelector(freqTable, dao, uniHash, 0.5);
		
		System.out.println(selector.filter(Arrays.asList("天风老师")));
		// The JSON string built from the bracketed tree's XML is discarded; only the filter result
		// above is printed.
		new Gson().toJson(TreeXmlUtil.tree2Xml(
				Arrays.asList("((圣)(地))((古)(塔))")
				));
	}
	
	public static void hybrid(String[] argv){
		IndexedFrequencyTable<Double> freqTable = 
				new SelectedPhraseFrequencyTable(5120000);
		
		// The caching DAO wraps a NodeFactorsDao, and this one instance serves all five filter
		// calls below.
		FactorsDao dao = new NodeCachingFactorsDao(new NodeFactorsDao());
		UniHash uniHash = new UniHash();
		
		HybridProbableTreeSelector selector = new HybridProbableTreeSelector(
				freqTable, dao, uniHash, ResidNodeFilterParam.generatepParam(0));
		// Each call filters a one-element phrase list and converts the selected result to XML
		// before printing it.
		System.out.println(TreeXmlUtil.tree2Xml(selector.filter(Arrays.asList("伞菌纲"))));
		System.out.println(TreeXmlUtil.tree2Xml(selector.filter(Arrays.asList("帮您催一下"))));
		System.out.println(TreeXmlUtil.tree2Xml(selector.filter(Arrays.asList("不支持指定快递"))));
		System.out.println(TreeXmlUtil.tree2Xml(selector.filter(Arrays.asList("艺术家的润滑油是女主角的重庆话和辣椒油"))));
		System.out.println(TreeXmlUtil.tree2Xml(selector.filter(Arrays.asList("本店所有产品自然光实物拍摄"))));
	}
}
