/*
 * Answers a question from a shared cache that background threads fill with tree-search text.
 * myMapping joins the original question lines into a cache key. On a hit it returns the stored
 * answer. On a miss it starts a SimulatingTreeThread, returns the empty hint and drops its own
 * priority to 0. Each such thread enqueues its question, and only one thread at a time drains the
 * queue, calling getHitTreeText and storing each answer under its question so a repeat of the
 * question can hit. The returned list holds the answer followed by the current priority.
 */
package ai.mr.mapper.hybrid;

import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.edge.impl.EdgeData;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.index.unindex.impl.UniHash;
import ai.learn.questionAnswer.QuestionAnswerUtil;
import ai.learning.select.ResidNodeFilterParam;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.simulate.search.InputProximityMatcher;
import ai.simulate.search.InputProximityMatchers;
import ai.simulate.search.QATreeSearch;
import ai.simulate.search.TreeSearch;
import ai.simulate.search.TreeSearchResult;
import ai.utils.AiGlobal;
import ai.utils.StringUtils;
import ai.utils.TreeXmlUtil;

import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 搜索业务模块
 *@ClassName: SimulatingTreeMapper
 *
 */
public class SimulatingTreeMapper extends BaseMapper  implements IMapper{
	/*
	 * DEBUG 设置
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	static {
		// 开/关
		_DEBUG_4 = true;
		// The static block runs after the field initialisers, so _DEBUG_1 to _DEBUG_4 end up true
		// and _DEBUG_5 stays false; with _DEBUG_1 on, the drainer prints every computed answer.
		_DEBUG_3 = true;
		_DEBUG_2 = true;
		_DEBUG_1 = true; // DEBUG : 异步线程仿树查询缓存信息
	}
	

	//返回联动空提示
	protected static final String _EMPTY = "[--联动空提示--]";
	
	//缓存标准答案（对齐答案）
	static protected Map<String,String> mySimulates = new ConcurrentHashMap<String,String>();
	
	
	/**
	 * Set from outside. A cache miss sets it to 0 on this instance, and it stays 0 until
	 * setPriority is called again.
	 */
	protected int priority;
	
	/**
	 * Reads factorsDao, freqTable, unihash, category, keywords, wildcards, original and gpt from
	 * the parameters. "original" needs at least one element, because get(0) throws on an empty
	 * list, and "gpt" must be non-null.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<?> myMapping() {
		
		Map params = getParameters();
		
		FactorsDao nodeFactorDao = (FactorsDao)params.get("factorsDao");
		IndexedFrequencyTable<Double> factorFreqTable = (IndexedFrequencyTable)params.get("freqTable");
		UniHash uniHash = (UniHash)params.get("unihash");
		String category = (String)params.get("category");
		List<String> sequences = (List<String>)params.get("keywords");
		Set<String> wildcards = (Set<String>)params.get("wildcards");
		
		List<String> questions = (List<String>) params.get("original"); 
		
		List<Object> result = new ArrayList<>();
		// 尝试缓存中寻找标准答案以对齐
		String question = "";
		// The cache key joins the lines with ';', so ["how are you", "fine"] becomes "how are
		// you;fine".
		question += questions.get(0);
		for(int i = 1; i < questions.size(); i++) {
			question += ";" + questions.get(i);
		}
		
		// A null or empty cached value counts as a miss. A repeat that arrives before the first
		// search has stored its answer starts another thread and queues the same question again.
		String answer = mySimulates.get(question);
		if(null == answer || answer.length() == 0) {
			// 缓存未命中时异步查询，本次返回空提示
			new SimulatingTreeThread(question, nodeFactorDao, factorFreqTable, uniHash, category, sequences, wildcards).start();
			answer = _EMPTY;
			// Any priority times 0 is 0, so a miss always reports priority 0, both in this result
			// and on later calls to this instance.
			setPriority(this.getPriority() * 0);  // 优先级置0
		}
		// 是否为聊天机器人模式
		List<String> questionContext = (List<String>)params.get("gpt"); 
		// Only the first context entry is checked. In chat form, the answer, including the empty
		// hint, is wrapped by messageToJson.
		if(questionContext.size() > 0) {
			String questionWithContext = questionContext.get(0);
			if(QuestionAnswerUtil.isChat(questionWithContext)) {
				answer = QuestionAnswerUtil.messageToJson(answer);
			}
		}
		
		// The result has two elements: the answer string, then the priority as an Integer.
		result.add(answer);
		result.add(getPriority());
		return result;
	}
	

	@Override
	public void setPriority(int p) {
		this.priority = p;
		
	}
	
	@Override
	public int getPriority() {
		return priority;
	}
	
	/**
	 * 根据问题查询答案
	 * @param nodeFactorDao 互信息数据
	 * @param factorFreqTable 节点频率表
	 * @param uniHash 词典
	 * @param category 分区
	 * @param sequences 分词序列
	 * @param wildcards 通配符列表
	 * @return 默认答案，查询不到时为：_EMPTY
	 */
	public static String getHitTreeText(FactorsDao nodeFactorDao, IndexedFrequencyTable<Double> factorFreqTable, UniHash uniHash, String category, List<String> sequences, Set<String> wildcards) {
		// 返回结果（默认为空）
		String textResult = _EMPTY;
		
		// 分词序列转化为Keyword序列
		List<String> keywords = new ArrayList<String>();
		// Each sequence element is split into keywords and appended in order, so the search sees
		// one flat list.
		for(String str : sequences) {
			List<String> words = StringUtils.splitToKeyword(str);
			keywords.addAll(words);
		}

		// 查找树（仿树）
		List<TreeSearchResult> resultTrees = new ArrayList<TreeSearchResult>();
		// The reader is opened for this category under AiGlobal.CLUSTER_RANK_FILE_DIR and closed
		// by try-with-resources. An IOException is printed, and the empty hint is returned.
		try (FileDirectoryClusterRankReader dao = new FileDirectoryClusterRankReader(Paths.get(AiGlobal.CLUSTER_RANK_FILE_DIR), category)){
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("factorsDao", nodeFactorDao);
			params.put("freqTable", factorFreqTable);
			params.put("unihash", uniHash);
			
			// The filter parameter goes into the same map as the factor data, frequency table and
			// dictionary, which the proximity matcher receives.
			ResidNodeFilterParam param = new ResidNodeFilterParam(8, 0.05, 2.0);
			params.put("residParam", param);

			InputProximityMatcher<? super String> matcher = InputProximityMatchers.getProximityMatcher(String.class, 5, params);
			TreeSearch <String, Integer, Double> searcher = new QATreeSearch (matcher, dao);

			// 查询最多10个树搜索结果
			resultTrees = searcher.searchTree(keywords, wildcards, 10);

			// 展示所有子树
			if(null != resultTrees && resultTrees.size() > 0) {
				// Only the trees are kept, in result order, and rendered together as one text. If
				// the search returns null or nothing, the empty hint remains.
				List<Tree<Integer, EdgeData>> treeBuffer = new ArrayList<Tree<Integer, EdgeData>>();
				for(TreeSearchResult r : resultTrees) {
					treeBuffer.add(r.getTree());
				}
				
				/** 树结果文本化（模拟向用户演示时的返回信息） */
				textResult = TreeXmlUtil.tree2Text(treeBuffer);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// 返回
		return textResult;
	}
	

	/****************************************************************************************************************************/
	private static class SimulatingTreeThread extends Thread {
		/** 待处理问答队列 */
		static private BlockingQueue<SimulatingTreeThreadEntry> threadQueue = new LinkedBlockingQueue<>();
		
		/** 原子计数器 */
		static private AtomicInteger count = new AtomicInteger(0); 
		
		/** 本线程待处理的问答数据 */
		private SimulatingTreeThreadEntry myentry;
		
		/**
		 * The constructor only packs the arguments into an entry; the search happens in run once
		 * start is called.
		 */
		public SimulatingTreeThread(String question, FactorsDao nodeFactorDao, IndexedFrequencyTable<Double> factorFreqTable, UniHash uniHash, String category, List<String> sequences, Set<String> wildcards) {

			myentry = new SimulatingTreeThreadEntry(question, nodeFactorDao, factorFreqTable, uniHash, category, sequences, wildcards);
		}
		
		/**
		* 启动仿树查询
		*/
		@Override
		public void run() {
			//压入待处理队列
			threadQueue.add(myentry);
			
			/*
			 * 只有首个进入的线程处理队列，其余线程只负责入队
			 */
			if(SimulatingTreeThread.count.getAndIncrement() == 0) {
				// count stays at least 1 while one thread drains, so only one drainer runs at a
				// time. Later threads just enqueue and count themselves, and the drainer takes one
				// count off per pass over the queue, draining again until it takes off the last
				// one. Only the drainer polls, so poll() after a positive size returns an entry.
				do {
					// The drainer handles both its own entry and any queued by other threads, in
					// queue order.
					while(SimulatingTreeThread.threadQueue.size() > 0) {
						// 取出数据
						SimulatingTreeThreadEntry entry = SimulatingTreeThread.threadQueue.poll();
						
						/**
						 * 处理（天然语言自法则）
						 */
						String answer = SimulatingTreeMapper.getHitTreeText(entry.nodeFactorDao, entry.factorFreqTable, entry.uniHash, entry.category, entry.sequences, entry.wildcards);
						if(_DEBUG_1) System.out.println("[DEBUG-1] Question: [" + entry.question + "] with Answer : [" + answer + "]");
						// The answer replaces any earlier one for the same question, and the next
						// myMapping call with that key returns it.
						mySimulates.put(entry.question, answer);
					}
					//自减计数
				} while(SimulatingTreeThread.count.decrementAndGet() > 0);
			}

		}
		
		/**
		 * 本句柄封装的问题及查询数据
		 */
		private class SimulatingTreeThreadEntry {
			public String question;
			public FactorsDao nodeFactorDao;
			public IndexedFrequencyTable<Double> factorFreqTable;
			public UniHash uniHash;
			public String category;
			public List<String> sequences;
			public Set<String> wildcards;
			
			/**
			 * Holds references to the caller's objects as given, for use later on the drainer
			 * thread.
			 */
			public SimulatingTreeThreadEntry(String question, FactorsDao nodeFactorDao, IndexedFrequencyTable<Double> factorFreqTable, UniHash uniHash, String category, List<String> sequences, Set<String> wildcards) {
				this.question = question;
				this.nodeFactorDao = nodeFactorDao;
				this.factorFreqTable = factorFreqTable;
				this.uniHash = uniHash;
				this.category = category;
				this.sequences = sequences;
				this.wildcards = wildcards;
			}
		}
		
	}
}
