/*
 * Exposes question answering, knowledge-graph search, phrase-pool maintenance, translation and
 * intent detection as SOAP web methods that mostly take and return JSON or XML strings. The
 * question paths strip each question, cut it into short phrases, pull out wildcard words and pack
 * these with the shared factor DAO, frequency table and hash into one parameter map. A map-reduce
 * container then runs the chosen mappers over that map, and a QaReducer folds their output into
 * the list whose first element becomes the answer. Phrase and sentence endpoints write to the
 * static phrase pool or the sentence store and may then fire learning triggers.
 */
package ai.service;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.PooledPhrase;
import ai.dao.asynchron.SelectedPhraseFrequencyTable;
import ai.dao.asynchron.SelectedPhrasePool;
import ai.dao.asynchron.StandardCommonPhrasePool;
import ai.dao.joins.FactorsDao;
import ai.dao.joins.NodeCachingFactorsDao;
import ai.dao.joins.NodeFactorsDao;
import ai.dao.store.DictRepository;
import ai.edge.impl.EdgeData;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.index.unindex.impl.UniHash;
import ai.learn.questionAnswer.QuestionAnswerUtil;
import ai.learning.dao.AiPoolDao;
import ai.learning.pojo.QaPair;
import ai.learning.pojo.QaPairRequest;
import ai.learning.pojo.QaPairResponse;
import ai.learning.pojo.SimulatingTreeRequest;
import ai.learning.pojo.SimulatingTreeResponse;
import ai.learning.select.ResidNodeFilterParam;
import ai.learning.service.ChatCompletionService;
import ai.learning.service.OpenAIService;
import ai.learning.service.QaPairService;
import ai.learning.service.TimeService;
import ai.learning.trigger.FactorsTrigger;
import ai.learning.trigger.ITrigger;
import ai.learning.trigger.KShingleTrigger;
import ai.learning.trigger.StructureTrigger;
import ai.learning.trigger.VerticesTrigger;
import ai.mr.IMapper;
import ai.mr.IRContainer;
import ai.mr.IReducer;
import ai.mr.container.FastDirectContainer;
import ai.mr.mapper.hybrid.LLMMapper;
import ai.mr.mapper.hybrid.QaPairMapper;
import ai.mr.mapper.hybrid.SimulatingTreeMapper;
import ai.mr.mapper.hybrid.TulingMapper;
import ai.mr.reducer.basic.QaReducer;
import ai.mr.utils.SearchStrUtil;
import ai.openai.pojo.ChatCompletionRequest;
import ai.openai.pojo.ChatCompletionResult;
import ai.openai.pojo.ChatMessage;
import ai.qa.LLMConfig;
import ai.service.pojo.Response;
import ai.simulate.search.InputProximityMatcher;
import ai.simulate.search.InputProximityMatchers;
import ai.simulate.search.KGTreeSearch;
import ai.simulate.search.TreeSearch;
import ai.simulate.search.TreeSearchResult;
import ai.utils.AiGlobal;
import ai.utils.LRUCache;
import ai.utils.ServiceGlobal;
import ai.utils.StringUtils;
import ai.utils.TreeXmlUtil;
import ai.utils.XmlUtil;
import ai.utils.qa.HttpUtil;
import ai.utils.qa.WildcardUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebService;

import weixin.tools.TulingThread;

@WebService
public class KnowledgeService {
	/**
	 * Only _DEBUG_1 and _DEBUG_2 are read below, for timing and result printing in searchKG.
	 */
	private static boolean _DEBUG_1=false,_DEBUG_2=false,_DEBUG_3=false,_DEBUG_4=false,_DEBUG_5=false;

	static {
		_DEBUG_1=true;
		ServiceGlobal.init();
		llmType=LLMConfig.LLM_TYPE;
	}

	/**
	 * Set only while _DEBUG_2 is on, to time the tree search in searchKG. They are instance
	 * fields, so timings from concurrent calls on one instance can mix.
	 */
	private Date start;
	private Date end;
	UniService uservice=new UniService();
	private static String llmType;
	private UniHash uniHash=new UniHash();
	/**
	 * Each service instance gets its own caching wrapper around the node-factor DAO, and every
	 * question and search path passes it to its mappers under the key "factorsDao".
	 */
	private FactorsDao nodeFactorDao = new NodeCachingFactorsDao(new NodeFactorsDao());
	/**
	 * Static, so every service instance shares this pool for adding, deleting, filtering, looking
	 * up and taking phrases.
	 */
	private static StandardCommonPhrasePool factorPool = new SelectedPhrasePool(4096);
	private static IndexedFrequencyTable<Double> factorFreqTable = new SelectedPhraseFrequencyTable(5120000);
	private static TulingThread tulingProcessor=null;
	private static ITrigger ksTrigger = new KShingleTrigger();
	private static ITrigger fsTrigger = new FactorsTrigger();
	private static ITrigger vsTrigger = new VerticesTrigger();
	private static ITrigger stTrigger = new StructureTrigger();
	private TimeService timeService=new TimeService();
	private OpenAIService openAIService=new OpenAIService();
	private QaPairService qaPairService=new QaPairService();
	/**
	 * Static cache keyed by the untranslated text and shared across instances, so a repeated
	 * request skips the OpenAI call.
	 */
	private static LRUCache<String,String> translateCache=new LRUCache<>(10000);
	private static final String TRANSLATE_PROMPT="Translate this into English:\n";

	private Gson gson=new Gson();

	@WebMethod
	public String uniForcast(String[] uidList, int nextIndex) {
		return "UID";
	}

	@WebMethod
	public String understands(String[][] uidss) {
		return "(1(2(3)))";
	}
	
	@WebMethod
	public String searchKG(String searchXml,String category){
        //读取Xml
        System.out.println("[Debug] <"+new Date()+"> KnowledgeService received search request in xml format.");
		Map<String,String> map = XmlUtil.readStringXmlOut(searchXml);
		//处理searchStr为词和关键词
		List<String> keywords = new ArrayList<>();
		for(String searchStr:map.values()){
			List<String> sequences = SearchStrUtil.toShortPhrase(searchStr);
			for(String str:sequences){
				keywords.addAll(SearchStrUtil.splitToKeyword(str));
			}
		}
		//搜索关键词调用KGTreeSearch。searchTree
		List<TreeSearchResult>resultClusters = new ArrayList<>();
        Map<Integer, Double> result=new HashMap<>();
		try(FileDirectoryClusterRankReader dao=new FileDirectoryClusterRankReader(Paths.get(AiGlobal.CLUSTER_RANK_FILE_DIR),category)){
			Map<String,Object> params=new HashMap<>();
			params.put("factorsDao", nodeFactorDao);
			params.put("freqTable", factorFreqTable);
			params.put("unihash", uniHash);			
			ResidNodeFilterParam param=new ResidNodeFilterParam(8,0.05,2);
			params.put("residParam", param);
			InputProximityMatcher<? super String> matcher=InputProximityMatchers.getProximityMatcher(String.class,5, params);
			TreeSearch search=new KGTreeSearch(matcher,dao);
			if(_DEBUG_2) start=new Date();
			resultClusters = search.searchTree(keywords, 10);
			if(_DEBUG_2) {
				end=new Date();
				System.out.println("[DEBUG-2]Took(ms): "+(end.getTime()-start.getTime()));
			}
		}catch (IOException e) {e.printStackTrace();}
		if(_DEBUG_1) {
			System.out.println("[DEBUG-1] <"+new Date()+"> The Result Xml: "+result);
		}
		//将搜索结果ResultClusters转化为树列表
		List<Tree<Integer, EdgeData>> trees=new ArrayList<>();
		// Only each cluster's tree goes into the XML, and trees keep the order in which searchTree
		// returned them.
		for(TreeSearchResult r:resultClusters){
			trees.add(r.getTree());
		}
		return TreeXmlUtil.tree2Xml("SearchResult",trees);
	}
	
	@WebMethod
	public String questionKG(String questionXml, String category){
		//读取Xml
		Map<String,String> map = XmlUtil.readStringXmlOut(questionXml);
		Collection<String> questions = new ArrayList<String>(map.values());
		// Channel mask 1 turns on only the simulating-tree mapper, so this path never asks the QA
		// pairs, Tuling or the LLM.
		String textResult=questionProcess(questions, category,1);
		return tagXMLString("QuestionResult", textResult);
	}

	@WebMethod
	public String questionAnswerSQL(String json){
		QaPair qaPair=gson.fromJson(json,QaPair.class);
		String question=qaPair.getQuestion();
		String category=qaPair.getCategory();
		List<String> keywords = new ArrayList<>();
		List<String> words = SearchStrUtil.toShortPhrase(question);
		keywords.addAll(words);
		// The wildcard words are pulled from the short phrases of the question and go to
		// getSQLAnswer next to the full keyword list.
		Set<String> wildcards = WildcardUtils.extractWildcards(keywords);//过滤词

		String sqlAnswer=qaPairService.getSQLAnswer(question, keywords, wildcards, category);
		Map<String,Object> map=new HashMap<>();
		if(sqlAnswer==null){
			map.put("status","failed");
		} else {
			map.put("status","success");
			map.put("data",sqlAnswer);
		}
		return gson.toJson(map);
	}

    @WebMethod
    public String questionAnswer(String question, String category) {
		String sessionId=null;
		return questionAnswerSession(question,category,sessionId);
    }

	@WebMethod
	public String questionAnswerSession(String question, String category,String sessionId) {
		return questionAnswerSessionTag(question, category, sessionId, null);
	}

	@WebMethod
	public String questionAnswerSessionTag(String question, String category, String sessionId, String tagStr) {
		return questionAnswerCustom(question, category, sessionId, tagStr, null);
	}

	@WebMethod
	public String questionAnswerCustom(String question, String category, String sessionId, String tagStr, String vectorDbWhere) {
		return questionAnsweHandle(question, category, sessionId, tagStr, vectorDbWhere, null);
	}

	@WebMethod
	public String questionAnsweHandle(String question, String category, String sessionId, String tagStr, String vectorDbWhere, String extendPrompt) {
		Random random=new Random();
		int r=random.nextInt(AiGlobal.Wechat_AI_Prompt.length);
		String textResult=AiGlobal.Wechat_AI_Prompt[r];

        // The Tuling thread is made on the first call and then reused by all later ones. It is a
        // daemon, so it does not keep the JVM alive.
        if(tulingProcessor==null) {
        	tulingProcessor=new TulingThread();
        	tulingProcessor.setDaemon(true);
            tulingProcessor.start();
        }

		List<String> questions = new ArrayList<>();
		questions.add(question);

		// channel bits: 1 simulating tree, 2 QA pairs, 4 Tuling, 8 LLM
		int channels=14;
		if(llmType.equals("gpt")) {
			channels=12;
		} else if(llmType.equals("vicuna")) {
			channels=10;
		} else if(llmType.equals("lagi")) {
			channels=15;
		}

		String answer = questionProcess(questions, category,channels,sessionId,tagStr,vectorDbWhere,extendPrompt);

		// Both null and an empty string count as no answer, so either one keeps the canned reply.
		if(answer!=null&&answer.length()>0){
			textResult=answer;
		}

		return tagXMLString("QuestionResult", textResult);
	}

	private String questionProcess(Collection<String> questions,String category,int channels) {
		String sessionId=null;
		return questionProcess(questions,category,channels,sessionId,null,null,null);
	}
	
	/**
	 * Every enabled mapper gets the same params map. "original" holds the questions with
	 * getQuestionStr applied and "gpt" holds them as given, so each mapper can pick the form it
	 * needs.
	 */
	private String questionProcess(Collection<String> questions,String category,int channels,String sessionId,String tagStr,String vectorDbWhere, String extendPrompt) {
		String answer = null;
		List<String> keywords = new ArrayList<>();
		Collection<String> originalQuestions=new ArrayList<>();
		for(String searchStr:questions){
			String originalQuestion=QuestionAnswerUtil.getQuestionStr(searchStr);
			originalQuestions.add(originalQuestion);
			List<String> words = SearchStrUtil.toShortPhrase(originalQuestion);
			keywords.addAll(words);
		}
		Set<String> wildcards=WildcardUtils.extractWildcards(keywords);//过滤词
		Map<String,Object> params=new HashMap<>();
		params.put("factorsDao", nodeFactorDao);
		params.put("freqTable", factorFreqTable);
		params.put("unihash", uniHash);
		params.put("category", category);
		params.put("keywords", keywords);
		params.put("wildcards", wildcards);
		params.put("original", originalQuestions);
		params.put("gpt", questions);
		params.put("sessionId",sessionId);
		params.put("tagStr",tagStr);
		params.put("vectorDbWhere",vectorDbWhere);
		params.put("extendPrompt",extendPrompt);

		// The container is closed by try-with-resources after running() returns, whatever the
		// outcome.
		try(IRContainer contain=new FastDirectContainer();) {
			// Each bit of channels adds one mapper. Priorities are 50 for the simulating tree and
			// QA pairs, 25 for Tuling and 33 for the LLM, and the QaReducer gets all of them when
			// it combines results.
			if((channels & 1)>0) {
				IMapper simMapper = new SimulatingTreeMapper();
				simMapper.setParameters(params);
				simMapper.setPriority(50);
				contain.registerMapper(simMapper);
			}
			if((channels & 2)>0) {
				IMapper qapMapper = new QaPairMapper();
				qapMapper.setParameters(params);
				qapMapper.setPriority(50);
				contain.registerMapper(qapMapper);
			}
			if((channels & 4)>0) {
				IMapper tulingMapper = new TulingMapper();
				tulingMapper.setParameters(params);
				tulingMapper.setPriority(25);
				contain.registerMapper(tulingMapper);
			}
			if((channels & 8)>0) {
				IMapper llmMapper = new LLMMapper();
				llmMapper.setParameters(params);
				llmMapper.setPriority(33);
				contain.registerMapper(llmMapper);
			}

			IReducer qaReducer = new QaReducer();
			contain.registerReducer(qaReducer);

			// Init() has to come before running(). Only the first element of the reduced list is
			// used as the answer, and it stays null when that element is null.
			List<String> resultMatrix = contain.Init().running();
			if(resultMatrix.get(0)!=null){
				answer=resultMatrix.get(0);
			}
		}
		return answer;
	}

	@WebMethod
	public String qaPair(String json) {
		QaPairRequest qaPairRequest=gson.fromJson(json,QaPairRequest.class);
		String question=qaPairRequest.getQuestion();
		String category=qaPairRequest.getCategory();
		// A missing category falls back to AiGlobal.CATEGORY_DEFAULT. The simulatingTree endpoint
		// has no such fallback.
		if(category==null){
			category=AiGlobal.CATEGORY_DEFAULT;
		}
		String sessionId=null;
		List<String> questions = new ArrayList<>();
		questions.add(question);

		return qaPair(questions, category, sessionId);

	}

	/**
	 * Builds the same parameters as questionProcess, except the tag, vector-filter and prompt
	 * keys, and runs only the QA-pair mapper.
	 */
	private String qaPair(Collection<String> questions,String category,String sessionId) {
		List<String> keywords = new ArrayList<>();
		Collection<String> originalQuestions=new ArrayList<>();
		for(String searchStr:questions){
			String originalQuestion=QuestionAnswerUtil.getQuestionStr(searchStr);
			originalQuestions.add(originalQuestion);
			List<String> words = SearchStrUtil.toShortPhrase(originalQuestion);
			keywords.addAll(words);
		}
		Set<String> wildcards=WildcardUtils.extractWildcards(keywords);//过滤词
		Map<String,Object> params=new HashMap<>();
		params.put("factorsDao", nodeFactorDao);
		params.put("freqTable", factorFreqTable);
		params.put("unihash", uniHash);
		params.put("category", category);
		params.put("keywords", keywords);
		params.put("wildcards", wildcards);
		params.put("original", originalQuestions);
		params.put("gpt", questions);
		params.put("sessionId",sessionId);
		String answer = null;
		QaPairResponse qaPairResponse=new QaPairResponse();

		try(IRContainer contain=new FastDirectContainer();) {
			IMapper qapMapper = new QaPairMapper();
			qapMapper.setParameters(params);
			qapMapper.setPriority(50);
			contain.registerMapper(qapMapper);

			IReducer qaReducer = new QaReducer();
			contain.registerReducer(qaReducer);

			List<String> resultMatrix = contain.Init().running();
			// The answer and the mapper's priority, 50 here, are set only when a result exists.
			// With no answer the serialized response has neither field set.
			if(resultMatrix.get(0)!=null){
				answer=resultMatrix.get(0);
				qaPairResponse.setAnswer(answer);
				qaPairResponse.setPriority(qapMapper.getPriority());
			}
		}

		// The response is serialized twice, once for the console log and once for the return
		// value.
		System.out.println(gson.toJson(qaPairResponse));

		return gson.toJson(qaPairResponse);

	}

	@WebMethod
	public String simulatingTree(String json) {
		SimulatingTreeRequest simulatingTreeRequest=gson.fromJson(json,SimulatingTreeRequest.class);
		String question=simulatingTreeRequest.getQuestion();
		String category=simulatingTreeRequest.getCategory();
		String sessionId=null;
		List<String> questions = new ArrayList<>();
		questions.add(question);

		return simulatingTree(questions, category, sessionId);
	}

	/**
	 * Mirrors qaPair but runs only the simulating-tree mapper and fills a SimulatingTreeResponse.
	 * It does no logging.
	 */
	private String simulatingTree(Collection<String> questions,String category,String sessionId) {
		String answer = null;
		List<String> keywords = new ArrayList<>();
		Collection<String> originalQuestions=new ArrayList<>();
		for(String searchStr:questions){
			String originalQuestion=QuestionAnswerUtil.getQuestionStr(searchStr);
			originalQuestions.add(originalQuestion);
			List<String> words = SearchStrUtil.toShortPhrase(originalQuestion);
			keywords.addAll(words);
		}
		Set<String> wildcards=WildcardUtils.extractWildcards(keywords);//过滤词
		Map<String,Object> params=new HashMap<>();
		params.put("factorsDao", nodeFactorDao);
		params.put("freqTable", factorFreqTable);
		params.put("unihash", uniHash);
		params.put("category", category);
		params.put("keywords", keywords);
		params.put("wildcards", wildcards);
		params.put("original", originalQuestions);
		params.put("gpt", questions);
		params.put("sessionId",sessionId);
		SimulatingTreeResponse simulatingTreeResponse=new SimulatingTreeResponse();

		try(IRContainer contain=new FastDirectContainer();) {
			IMapper simMapper = new SimulatingTreeMapper();
			simMapper.setParameters(params);
			simMapper.setPriority(50);
			contain.registerMapper(simMapper);

			IReducer qaReducer = new QaReducer();
			contain.registerReducer(qaReducer);

			List<String> resultMatrix = contain.Init().running();
			if(resultMatrix.get(0)!=null){
				answer=resultMatrix.get(0);
				simulatingTreeResponse.setAnswer(answer);
				simulatingTreeResponse.setPriority(simMapper.getPriority());
			}
		}
		return gson.toJson(simulatingTreeResponse);

	}

	@WebMethod
	public String addPhrasesToPool(String json) {
		Gson gson=new Gson();
		Type listType = new TypeToken<HashSet<String>>(){}.getType();
		// The JSON array becomes a set, so duplicate words collapse before any reach the pool.
		Set<String> words=gson.fromJson(json, listType);

		Set<PooledPhrase> param=new HashSet<>();
		// Null entries are skipped. Each phrase is built from its length, two -1 values and its
		// text, and gets priority 100.
		for(String word:words) {
			if(word!=null) {
				PooledPhrase phrase=new PooledPhrase(word.length(),-1,-1,word);
				phrase.setPriority(100);
				param.add(phrase);
			}
		}

		// Only the phrases the pool reports as added are returned, as a JSON map from tid to text.
		// Both learning triggers below fire on their global flags, whether or not anything was
		// added.
		Collection<PooledPhrase> added=factorPool.put(param);

		if(AiGlobal.IS_PHRASE_LEARNING_SENSIBLE){
			fsTrigger.triggerLearning();
		}

		if(AiGlobal.IS_NODES_LEARNING_SENSIBLE){
			vsTrigger.triggerLearning();
		}

		Map<Integer,String> result=new HashMap<>();
		for(PooledPhrase p:added){
			result.put(p.getTid(), p.getText());
		}

		return gson.toJson(result);
	}
	
	@WebMethod
	public String deletePhrases(String json) {
		Gson gson=new Gson();
		Type listType = new TypeToken<HashSet<String>>(){}.getType();
		Set<String> words=gson.fromJson(json, listType);
		//Phrase In Pool
		int result1=1;
		// Pool deletion and dictionary deletion run one after the other. The reply is "-1" only
		// when both report failure (pool IOException and a negative DB result); if either one
		// succeeds the reply is "1".
		try {
			factorPool.deletePhrases(words);
		} catch (IOException e) {
			result1=-1;
		}
		//Phrase In DB
		int result2=deleteUserDictWords(words);
		
		if(result1<0&&result2<0) return "-1";
		return "1";
	}
	
	@WebMethod
	public String filterSelectedPhrases(String json) {
		Gson gson=new Gson();
		Type listType = new TypeToken<HashSet<String>>(){}.getType();
		Set<String> words=gson.fromJson(json, listType);
		
		// Starts from every input word and removes those the pool holds for the listed values 5
		// and 4. The rest come back as a JSON array.
		Set<String> result=new HashSet<>(words);
		for(String word:words) {
			PooledPhrase phrase=new PooledPhrase(-1,-1,-1,word);
			if(factorPool.contains(phrase,Arrays.asList(5,4))) {
				result.remove(word);
			}
		}
		
		return gson.toJson(result);
	}
	
	@WebMethod
	public String translatePooledPhrases(String json) {
		Gson gson=new Gson();
		Set<String> result=new HashSet<>();
		// A blank body returns "[]" without parsing. An id missing from the pool is skipped, and
		// texts collapse into a set, so two ids with the same text give one entry.
		if(!json.trim().isEmpty()) {
			Type listType = new TypeToken<HashSet<Integer>>(){}.getType();
			Set<Integer> ids=gson.fromJson(json, listType);
			
			for(Integer i:ids) {
				PooledPhrase p=factorPool.getItem(i);
				if(p!=null) {
					result.add(p.getText());
				}
			}
		}
		
		return gson.toJson(result);
	}

	@WebMethod
	public String getKeywords(int state, int limit) {
		// HashMap keys are tids, so if two taken phrases share a tid only the last one stays.
		Collection<PooledPhrase> pooledPhrases=factorPool.take(state,limit);
		Map<Integer,String> result=new HashMap<>();
		for(PooledPhrase p:pooledPhrases){
			result.put(p.getTid(), p.getText());
		}
		Gson gson=new Gson();
		return gson.toJson(result);
	}

	@WebMethod
	public String translate(String text) {
		// On a cache miss the translation prompt is put in front of the text and sent to OpenAI.
		// If the call fails, textResult stays null and the original text is returned, so the
		// caller always gets a string back.
		String textResult=translateCache.get(text);
		if(textResult==null){
			try {
				textResult=openAIService.translate(TRANSLATE_PROMPT+text);
			} catch (IOException e) {
				e.printStackTrace();
			}

			translateCache.put(text,textResult);
		}

		if(textResult==null){
			textResult=text;
		}
		return textResult;
	}

	@WebMethod
	public String gptCompletions(String json) {
		ChatCompletionRequest data=gson.fromJson(json, ChatCompletionRequest.class);
		ChatCompletionResult result=null;
		try {
			// If the completion call throws IOException, result stays null and Gson serializes it
			// as the string "null".
			result=ChatCompletionService.handleCompletion(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return gson.toJson(result);
	}

	@WebMethod
	public String timeInference(String json) {
		// The body must be a JSON array of chat messages. The time service result is serialized
		// straight back as JSON.
		List<ChatMessage> data=gson.fromJson(json, new TypeToken<List<ChatMessage>>(){}.getType());
		return gson.toJson(timeService.timeInference(data));
	}

	@WebMethod
	public String addSentences(String json) {
		Gson gson=new Gson();
		Type listType = new TypeToken<String[]>(){}.getType();
		String[] sentences=gson.fromJson(json, listType);
		
		AiPoolDao poolDao=new AiPoolDao();
		
		// The sentences are stored first. Both learning triggers then fire on their global flags
		// even when storing failed, and only the reply reflects the flag.
		boolean flag=poolDao.addSentences(sentences);
		
		if(AiGlobal.IS_SENTENCE_LEARNING_SENSIBLE){
			ksTrigger.triggerLearning();
		}

		if(AiGlobal.IS_STRUCTURE_LEARNING_SENSIBLE){
			stTrigger.triggerLearning();
		}
		
		if(flag) return "success";
		
		return "failure";
	}
	
	/**
	 * All deletions run in one transaction: each word goes to the "UserCh" dictionary when
	 * StringUtils.isChinese accepts it, otherwise to "UserEn". Any SQLException rolls back every
	 * deletion in the batch, and the connection is always closed. The result is 3 on commit and
	 * -10 on failure; callers only check the sign.
	 */
	private int deleteUserDictWords(Collection<String> words) {
		IConn conn=new Conn();
		DictRepository dictRepo=new DictRepository();
		try {
			conn.setAutoCommit(false);
			for(String s:words) {
				if(StringUtils.isChinese(s)) {
					dictRepo.dict("UserCh").deleteWord(s,conn);
				}else {
					dictRepo.dict("UserEn").deleteWord(s,conn);
				}
			}
			conn.commit();
			
			return 3;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				System.err.println("Cannot Rollback");
			}
		}finally {
			conn.close();
		}
		return -10;
	}
	
	/**
	 * str is inserted as is, so "hi" with tag "QuestionResult" gives
	 * "<QuestionResult>hi</QuestionResult>".
	 */
	private String tagXMLString(String tag,String str) {
		StringBuilder result=new StringBuilder();
		result.append(String.format("<%s>", tag));
		result.append(str);
		result.append(String.format("</%s>", tag));
		return result.toString();
	}

	@WebMethod
	public String detectIntent(String prompt){
		// Six exact Chinese command phrases, compared after trimming, map straight to fixed intent
		// names with no network call.
		prompt=prompt.trim();
		if(prompt.equals("生成指令集")){
			return "instruction";
		}else if(prompt.equals("图像增强")){
			return "esrgan";
		}else if(prompt.equals("视频生成")){
			return "svd";
		}else if(prompt.equals("看图说话")){
			return "imaget-to-text";
		}else if(prompt.equals("视频追踪")){
			return "mmtracking";
		}else if(prompt.equals("视频增强")){
			return "mmediting";
		}

		// Any other prompt is posted as {"question": prompt} to the instruction-type endpoint of
		// the service at ServiceGlobal.VICUNA_INDEX_URL. The intent comes from the response data
		// only when status is "success"; any other status, or an IOException, returns null.
		String result=null;
		Map<String, String> header = new HashMap<>();
		header.put("Content-type", "application/json");

		Map<String, Object> data=new HashMap<>();
		data.put("question",prompt);
		try {
			String jsonResult=HttpUtil.httpPost(ServiceGlobal.VICUNA_INDEX_URL+"/instruction/get_instruction_type", header, data);
			Response response =gson.fromJson(jsonResult, Response.class);

			if(response.getStatus().equals("success")){
				result=response.getData();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
}
