/*
 * Exposes web methods that start and stop the learning pipelines, the cluster-rank matrix job and
 * pool state transitions, and reports each outcome as an int or a JSON string. Each start method
 * builds a ThreadedProducerConsumerPipeline, connects a producer built on a pool, connects a
 * consumer given tables or DAOs, registers an error handler on that same pool, and starts the
 * pipeline. The matching stop method stops it and clears the static field, so a later start builds
 * a new pipeline. Pipelines, pools and tables are static and shared between stages: the shingle
 * and factor consumers both get sentceFreqTable, the factor consumer and the node selector share
 * factorFreqTable and nodeFactorDao, and structFreqTable, wordTable and nodeTable link the struct,
 * nodeset and article stages. Starting a job that is already running returns 1 and changes
 * nothing.
 */
package ai.service;

import ai.client.migrate.ClusterRankInit;
import ai.dao.Pool;
import ai.dao.asynchron.ArticlePool;
import ai.dao.asynchron.ArticleStackingPool;
import ai.dao.asynchron.AutomaticNodeGenerationPool;
import ai.dao.asynchron.FrequencyTable;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.NodesetSentencePool;
import ai.dao.asynchron.SelectedPhraseFrequencyTable;
import ai.dao.asynchron.SelectedPhrasePool;
import ai.dao.asynchron.ShingleSentenceFrequencyTable;
import ai.dao.asynchron.ShingleSentencePool;
import ai.dao.asynchron.ShingleThresholdDao;
import ai.dao.asynchron.StandardCommonPhrasePool;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructProbEntry;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.asynchron.StructureFrequencyTable;
import ai.dao.asynchron.StructureSentencePool;
import ai.dao.joins.FactorsDao;
import ai.dao.joins.NodeCachingFactorsDao;
import ai.dao.joins.NodeFactorsDao;
import ai.dao.joins.StructCachingFactorsDao;
import ai.dao.joins.StructFactorsDao;
import ai.dao.store.DictRepository;
import ai.dao.store.NodeRepository;
import ai.index.AiTextDictionary;
import ai.index.StructureDict;
import ai.index.cluster.NodeRegionMergers;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.index.unindex.impl.UniHash;
import ai.learning.impl.AutomaticNodeGenerationConsumer;
import ai.learning.impl.AutomaticNodeGenerationProducer;
import ai.learning.impl.LearnArticleConsumer;
import ai.learning.impl.LearnArticleProducer;
import ai.learning.impl.LoadArticleProducer;
import ai.learning.impl.StackArticleConsumer;
import ai.learning.impl.StackArticleProducer;
import ai.learning.parallel.ArticleProcessorErrorHandler;
import ai.learning.parallel.KShingleSubstitutionConsumer;
import ai.learning.parallel.KShingleSubstitutionProducer;
import ai.learning.parallel.PooledPhraseProcessorErrorHandler;
import ai.learning.parallel.SelectedPhraseSubstitutionConsumer;
import ai.learning.parallel.SelectedPhraseSubstitutionProducer;
import ai.learning.parallel.StructuredNodesetExtractionConsumer;
import ai.learning.parallel.StructuredNodesetExtractionProducer;
import ai.learning.parallel.StructuredSentenceSubstitutionConsumer;
import ai.learning.parallel.StructuredSentenceSubstitutionProducer;
import ai.learning.select.SingleSelectHybridTreeSelector;
import ai.learning.text.SubstitutionString;
import ai.mr.mapper.sql.PoolStateLookupTransitionMapper;
import ai.mr.mapper.sql.PoolStateTransitionMapper;
import ai.mr.pipeline.Consumer;
import ai.mr.pipeline.Producer;
import ai.mr.pipeline.ProducerConsumerPipeline;
import ai.mr.pipeline.ThreadedProducerConsumerPipeline;
import ai.simulate.localtree.LocalTreeFinder;
import ai.simulate.localtree.ProbablisticLocalTreeFinder;
import ai.simulate.localtree.StackingLocalTreeFinder;
import ai.simulate.montecarlo.TrackingMonteCarloSimulator;
import ai.utils.AiGlobal;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.apache.commons.lang3.tuple.Pair;

@WebService
public class ControlService {

	/**
	 * Of these flags only _DEBUG_1 is read, in the two article stop methods.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	
	/**
	 * These fields belong to each instance, unlike the static pipelines, so each ControlService
	 * instance hands its own hash and caching DAOs to the pipelines it starts, while the pipelines
	 * themselves are visible to all instances.
	 */
	UniService uservice = new UniService();
	private UniHash uniHash = new UniHash();
	/**
	 * Node factors and structure factors each go through a caching wrapper around the plain DAO.
	 */
	private FactorsDao nodeFactorDao = new NodeCachingFactorsDao(new NodeFactorsDao());
	private FactorsDao structFactorDao = new StructCachingFactorsDao(new StructFactorsDao());
	
	static{
		// Forces the flag on when the class loads, so the article stop methods print their before
		// and after messages to standard out.
		_DEBUG_1 = true;
	}
	
	/**
	 * A null pipeline field means the job is stopped; the start and stop methods use this as their
	 * only running state.
	 */
	private static ProducerConsumerPipeline<SubstitutionString> shingleProcessor = null;
	private static StandardCommonPhrasePool sentencePool = new ShingleSentencePool(8192);
	/**
	 * Given to the shingle consumer and also to the factor consumer, so both pipelines work on the
	 * same table.
	 */
	private static FrequencyTable<Double> sentceFreqTable = new ShingleSentenceFrequencyTable(50*1024);
	private static ShingleThresholdDao thresholdDao = new ShingleThresholdDao();
	
	private static ProducerConsumerPipeline<SubstitutionString> factorProcessor = null;
	private static StandardCommonPhrasePool factorPool = new SelectedPhrasePool(4096);
	/**
	 * Given to the factor consumer and to the tree selector of the node pipeline.
	 */
	private static IndexedFrequencyTable<Double> factorFreqTable = new SelectedPhraseFrequencyTable(5120000);
		
	private static ProducerConsumerPipeline<SubstitutionString> structProcessor = null;
	private static StandardCommonPhrasePool structPool = new StructureSentencePool(2*1024);
	/**
	 * Shared by the struct and nodeset consumers, by every probabilistic tree finder used in
	 * article learning, and by the stacking consumer.
	 */
	private static IndexedFrequencyTable<Double> structFreqTable = new StructureFrequencyTable(512000000);
	
	private static ProducerConsumerPipeline<Pair<Collection<Integer>, Map<Integer, Integer>>> nodesetProcessor = null;
	private static StandardCommonPhrasePool nodesetPool = new NodesetSentencePool(4096);
	/**
	 * Both tables are passed to the nodeset consumer and to each ProbablisticLocalTreeFinder built
	 * in startProcessingArticle.
	 */
	private static StructWordProbTable wordTable = new StructWordProbTable();
	private static StructNodeFreqTable nodeTable = new StructNodeFreqTable();

	
	private static ProducerConsumerPipeline<SubstitutionString> autoNodeProcessor = null;
	private static StandardCommonPhrasePool autoNodePool = new AutomaticNodeGenerationPool(1024);
 
	private static ProducerConsumerPipeline<ArrayList<StructProbEntry>> articlePreprocessor = null;
	private static ProducerConsumerPipeline<ArrayList<SubstitutionString>> unstackedArticleLoader = null;
	/**
	 * stackingPool serves the preprocessing pipelines, while articlePool below serves the learning
	 * pipelines.
	 */
	private static ArticleStackingPool stackingPool = new ArticleStackingPool(256);

	private static ProducerConsumerPipeline<Pair<String, String>> articleProcessor = null;
	private static ProducerConsumerPipeline<ArrayList<SubstitutionString>> articleLoader = null;
	private static ArticlePool articlePool = new ArticlePool(256);
	
	/**
	 * 
	 * k-shingle learning process.
	 * 
	 * @return 1: Success executed
	 */
	@WebMethod
	public int startProcessingShingles() {
		// A repeated call returns here, so it does not build a second pipeline for this job.
		if(shingleProcessor!=null){
			return 1;
		}
		
		DictRepository repo = new DictRepository();	
		shingleProcessor = new ThreadedProducerConsumerPipeline<SubstitutionString>(1, 4, AiGlobal.KEYWORD_LEARNING_THREAD_COUNT, 10_000);
		// The dictionary is bound anew on every start, from one primary name plus three further
		// names, and is passed only to the producer.
		AiTextDictionary combinedDict = repo.bind("SegmentCh", new String[]{"SegmentEn", "UserCh", "UserEn"});
		shingleProcessor.connect(new KShingleSubstitutionProducer(combinedDict, sentencePool));
		shingleProcessor.connect(new KShingleSubstitutionConsumer(sentceFreqTable, thresholdDao));
		// The error handler is given the same pool the producer was built on.
		shingleProcessor.registerProducerErrorHandler(new PooledPhraseProcessorErrorHandler(sentencePool));
		shingleProcessor.start();
		return 1;
	}
	
	/**
	 * 
	 * @return 1: Success executed, -1 fails 
	 */
	@WebMethod
	public int stopProcessingShingles(){
		// Stopping a job that is not running still reports success.
		if(shingleProcessor == null){
			return 1;
		}
		
		try {
			// If stop is interrupted, -1 is returned and the field stays set, so a later call
			// retries stop on the same pipeline rather than treating the job as stopped.
			shingleProcessor.stop();
		} catch (InterruptedException e) { 
			return -1;
		} 
		shingleProcessor = null;
		return 1;
	}
	
	/**
	 * 
	 * @return 1: Success executed
	 */
	@WebMethod
	public int startProcessingFactors(){
		if(factorProcessor!=null){
			return 1;
		}
		factorProcessor = new ThreadedProducerConsumerPipeline<SubstitutionString>(1, 5, AiGlobal.FACTOR_LEARNING_THREAD_COUNT, 10_000);
		// Uses this instance's uniHash; the consumer is handed the sentceFreqTable the shingle
		// consumer also uses, plus nodeFactorDao.
		factorProcessor.connect(new SelectedPhraseSubstitutionProducer(factorPool, uniHash));
		factorProcessor.connect(new SelectedPhraseSubstitutionConsumer(sentceFreqTable, factorFreqTable, nodeFactorDao));
		factorProcessor.registerProducerErrorHandler(new PooledPhraseProcessorErrorHandler(factorPool));
		factorProcessor.start();
		return 1;
	} 
	/**
	 * 
	 * @return 1: Success executed, -1 fails 
	 */
	@WebMethod
	public int stopProcessingFactors(){
		if(factorProcessor == null){
			return 1;
		}
		
		try {
			factorProcessor.stop();
		} catch (InterruptedException e) { 
			return -1;
		}
		factorProcessor = null;
		return 1;
	}
	
	
	/**
	 * 
	 * @return 1: Success executed
	 */
	@WebMethod
	public int startProcessingNodes(){
		if(autoNodeProcessor!=null){
			return 1;
		}
		autoNodeProcessor = new ThreadedProducerConsumerPipeline<SubstitutionString>(2, 1, AiGlobal.NODES_LEARNING_THREAD_COUNT, 10_000);
		// The selector shares factorFreqTable and nodeFactorDao with the factor pipeline's
		// consumer; 0.67 is passed to it unchanged.
		autoNodeProcessor.connect(new AutomaticNodeGenerationProducer(autoNodePool, new SingleSelectHybridTreeSelector(factorFreqTable, nodeFactorDao, uniHash, 0.67)));
		autoNodeProcessor.connect(new AutomaticNodeGenerationConsumer());
		autoNodeProcessor.registerProducerErrorHandler(new PooledPhraseProcessorErrorHandler(autoNodePool));
		autoNodeProcessor.start();
		return 1;
	}
	/**
	 * 
	 * @return 1: Success executed, -1 fails 
	 */
	@WebMethod
	public int stopProcessingNodes(){
		if(autoNodeProcessor == null){
			return 1;
		}
		
		try {
			autoNodeProcessor.stop();
		} catch (InterruptedException e) { 
			return -1;
		}
		autoNodeProcessor = null;
		return 1;
	}
	
	
	
	
	/**
	 * 
	 * @return 1: Success executed
	 */
	@WebMethod
	public int startProcessingStructs(){
		if(structProcessor!=null){
			return 1;
		}
		// Same start pattern as the others, built on structPool, with structFreqTable and
		// structFactorDao handed to the consumer.
		structProcessor = new ThreadedProducerConsumerPipeline<SubstitutionString>(1, 7, AiGlobal.STRUCTURE_LEARNING_THREAD_COUNT, 1_000);
		structProcessor.connect(new StructuredSentenceSubstitutionProducer(structPool));
		structProcessor.connect(new StructuredSentenceSubstitutionConsumer(structFreqTable, structFactorDao));
		structProcessor.registerProducerErrorHandler(new PooledPhraseProcessorErrorHandler(structPool));
		structProcessor.start();
		return 1;
	}
	/**
	 * 
	 * @return 1: Success executed, -1 fails 
	 */
	@WebMethod
	public int stopProcessingStructs(){
		if(structProcessor == null){
			return 1;
		}
		
		try {
			structProcessor.stop();
		} catch (InterruptedException e) { 
			return -1;
		}
		structProcessor = null;
		return 1;
	}
	
	
	/**
	 * 
	 * @return 1: Success executed
	 */
	@WebMethod
	public int startProcessingNodeset(){
		if(nodesetProcessor!=null){
			return 1;
		}
		// Takes its thread count from STRUCTURE_LEARNING_THREAD_COUNT, the same setting as the
		// struct pipeline.
		nodesetProcessor = new ThreadedProducerConsumerPipeline<Pair<Collection<Integer>, Map<Integer, Integer>>>(1, 7, AiGlobal.STRUCTURE_LEARNING_THREAD_COUNT, 1_000);
		nodesetProcessor.connect(new StructuredNodesetExtractionProducer(nodesetPool));
		// The consumer is given the same structFreqTable, wordTable and nodeTable that the article
		// learning finders receive.
		nodesetProcessor.connect(new StructuredNodesetExtractionConsumer(structFreqTable, wordTable, nodeTable, structFactorDao));
		nodesetProcessor.registerProducerErrorHandler(new PooledPhraseProcessorErrorHandler(nodesetPool));
		nodesetProcessor.start();
		return 1;
	}
	/**
	 * 
	 * @return 1: Success executed, -1 fails 
	 */
	@WebMethod
	public int stopProcessingNodeset(){
		if(nodesetProcessor == null){
			return 1;
		}
		
		try {
			nodesetProcessor.stop();
		} catch (InterruptedException e) {
			return -1;
		}
		nodesetProcessor = null;
		return 1;
	}
	
	
	/**
	 * 
	 * Batch the articles and learn.
	 * 
	 * @return 1 for success, -1 for error thrown
	 */
	@WebMethod
	public int startProcessingArticle() {
		// Returns early only when both pipelines exist; if just one is set, producers are rebuilt
		// below, but only the missing pipeline is created, because the later null checks skip the
		// existing one.
		if(articleProcessor!=null && articleLoader!=null){
			return 1;
		}
		
		Collection<LearnArticleProducer> producers = new ArrayList<>();
		Collection<String> categories = new HashSet<>();
		LocalTreeFinder<SubstitutionString> finder = null;
		
		// The returned objects are not kept; these calls run on the calling thread before either
		// pipeline starts.
		new StructureDict();// Force construct them up front
		NodeRegionMergers.getMerger();
		
		// CATEGORY_TO_LEARN holds arrays of names; the HashSet merges them and drops duplicates,
		// so arrays {a,b} and {b,c} yield three categories and three producers, in no fixed order.
		for (String[] cats : AiGlobal.CATEGORY_TO_LEARN) {
			categories.addAll(Arrays.asList(cats));
		}
		
		try{
			for(String c : categories){
				// Each category gets its own rank reader, its own nodes from NodeRepository and
				// its own finder; an IOException from any of them returns -1 before either
				// pipeline is created, dropping the producers built so far.
				ClusterRankDAO dao = new FileDirectoryClusterRankReader(Paths.get(AiGlobal.CLUSTER_RANK_FILE_DIR), c);
				finder = new ProbablisticLocalTreeFinder(wordTable, nodeTable, new NodeRepository().findNodesByCategory(c), dao, structFreqTable, new TrackingMonteCarloSimulator());
				LearnArticleProducer producer = new LearnArticleProducer(finder, 8);
				producers.add(producer);
			}
		}catch(IOException e){
			e.printStackTrace();
			return -1;
		}
 
		if(articleLoader == null){
			articleLoader = new ThreadedProducerConsumerPipeline<>(1, 1, AiGlobal.ARTICLE_POOLING_THREAD_COUNT, 8);
			articleLoader.connect(new LoadArticleProducer(articlePool, 1));
			articleLoader.registerProducerErrorHandler(new ArticleProcessorErrorHandler(articlePool));
			
			// The same LearnArticleProducer instances are connected here and again to
			// articleProcessor below, so both pipelines work through the same objects.
			for(LearnArticleProducer l : producers){
				articleLoader.connect(l);
			}
			
			articleLoader.start(); 
		}
		
		if(articleProcessor==null){
			articleProcessor = new ThreadedProducerConsumerPipeline<>(1, 1, AiGlobal.ARTICLE_LEARNING_THREAD_COUNT, Integer.MAX_VALUE);
			
			for(LearnArticleProducer p : producers){
				articleProcessor.connect(p);
			}
				
			articleProcessor.connect(new LearnArticleConsumer());
			// This error handler is tied to articlePool, the pool given to LoadArticleProducer,
			// not to any per-category producer.
			articleProcessor.registerProducerErrorHandler(new ArticleProcessorErrorHandler(articlePool));
			articleProcessor.start(); 
			return 1;
		}
		return 1;
	}

	/**
	 * 
	 * 
	 * @return 1 for success stop, -1 for error thrown
	 */
	@WebMethod
	public int stopProcessingArticle() {
		if(articleProcessor==null && articleLoader==null){
			return 1;
		}
		// The loader is stopped before the processor; an interrupt while stopping the loader
		// returns -1 at once, leaving the processor untouched and both fields set.
		if(articleLoader != null){
			try {
				if(_DEBUG_1){System.out.println("[DEBUG-1] Stopping Article Loader");}
				articleLoader.stop();
				if(_DEBUG_1){System.out.println("[DEBUG-1] Stopped Article Loader");}
			} catch (InterruptedException e) {
				return -1;
			}
			articleLoader = null;
		}
		// If the loader already stopped but this stop is interrupted, only articleProcessor stays
		// set, so a retry skips straight to it.
		if(articleProcessor != null){
			try {
				if(_DEBUG_1){System.out.println("[DEBUG-1] Stopping Article Processor");}
				articleProcessor.stop();
				if(_DEBUG_1){System.out.println("[DEBUG-1] Stopped Article Processor");}
			} catch (InterruptedException e) {
				return -1;
			}
			articleProcessor = null;
		}
		
		return 1;
	}

	/**
	 * 
	 * Batch the articles and stack them.
	 * 
	 * @return 1 for success, -1 for error thrown
	 */
	@WebMethod
	public int startPreprocessingArticle() {
		// Same early-return rule as article learning: both pipelines must exist, otherwise
		// producers are rebuilt and only the missing pipeline is created.
		if(articlePreprocessor!=null && unstackedArticleLoader!=null){
			return 1;
		}
		
		Collection<StackArticleProducer> producers = new ArrayList<>();
		Collection<String> categories = new HashSet<>();
		
		for (String[] cats : AiGlobal.CATEGORY_TO_LEARN) {
			categories.addAll(Arrays.asList(cats));
		}
		
		try{
			for(String c : categories){
				ClusterRankDAO dao = new FileDirectoryClusterRankReader(Paths.get(AiGlobal.CLUSTER_RANK_FILE_DIR), c);
				// The stacking finder is not given the frequency tables; StackArticleConsumer is
				// the only part of preprocessing handed structFreqTable.
				StackArticleProducer producer = new StackArticleProducer(
						new StackingLocalTreeFinder(new NodeRepository().findNodesByCategory(c), dao, new TrackingMonteCarloSimulator())
					, 8);
				producers.add(producer);
			}
		}catch(IOException e){
			e.printStackTrace();
			return -1;
		}

		if(unstackedArticleLoader == null){
			unstackedArticleLoader = new ThreadedProducerConsumerPipeline<>(1, 1, AiGlobal.ARTICLE_POOLING_THREAD_COUNT, 8);
			// Built on stackingPool rather than articlePool, and the error handler below uses the
			// same pool.
			unstackedArticleLoader.connect(new LoadArticleProducer(stackingPool, 4));
			unstackedArticleLoader.registerProducerErrorHandler(new ArticleProcessorErrorHandler(stackingPool));
			
			for(StackArticleProducer l : producers){
				unstackedArticleLoader.connect(l);
			}
			
			unstackedArticleLoader.start(); 
		}
		
		if(articlePreprocessor==null){
			// As in article learning, the same StackArticleProducer instances are connected to
			// both the loader and this pipeline.
			articlePreprocessor = new ThreadedProducerConsumerPipeline<>(3, 1, AiGlobal.ARTICLE_STACKING_THREAD_COUNT, Integer.MAX_VALUE);
			
			for(StackArticleProducer p : producers){
				articlePreprocessor.connect(p);
			}

			articlePreprocessor.connect(new StackArticleConsumer(structFreqTable));
			articlePreprocessor.registerProducerErrorHandler(new ArticleProcessorErrorHandler(stackingPool));
			articlePreprocessor.start(); 
			
			return 1;
		}
		
		return 1;
	}
	
	/**
	 * 
	 * 
	 * @return 1 for success stop, -1 for error thrown
	 */
	@WebMethod
	public int stopPreprocessingArticle() {
		if(articlePreprocessor==null && unstackedArticleLoader==null){
			return 1;
		}
		if(unstackedArticleLoader != null){
			try {
				if(_DEBUG_1){System.out.println("[DEBUG-1] Stopping Article Loader");}
				unstackedArticleLoader.stop();
				if(_DEBUG_1){System.out.println("[DEBUG-1] Stopped Article Loader");}
			} catch (InterruptedException e) {
				return -1;
			}
			unstackedArticleLoader = null;
		}
		if(articlePreprocessor != null){
			try {
				if(_DEBUG_1){System.out.println("[DEBUG-1] Stopping Article Processor");}
				articlePreprocessor.stop();
				if(_DEBUG_1){System.out.println("[DEBUG-1] Stopped Article Processor");}
			} catch (InterruptedException e) {
				return -1;
			}
			articlePreprocessor = null;
		}
		
		return 1;
	}
 
	
	/**
	 * Static like the pipelines, so a single matrix job is tracked across all service instances.
	 */
	private static ClusterRankInit matrixProcessor = null;
	
	@WebMethod
	public int startProcessingMatrix(String category){
		if(matrixProcessor!=null){
			return 1;
		}
		matrixProcessor = new ClusterRankInit();
		// Null, empty or "all" calls the directory-only start; any other string, such as "x", is
		// passed to start as the single category.
		if(category!=null && !category.equals("") && !category.equals("all")){
			matrixProcessor.start(AiGlobal.CLUSTER_RANK_FILE_DIR, category);
		}else{
			matrixProcessor.start(AiGlobal.CLUSTER_RANK_FILE_DIR);
		}
		
		
		return 1;
	}
	/**
	 * 
	 * @return 1: Success executed
	 */
	@WebMethod
	public int stopProcessingMatrix(){
		// stop on ClusterRankInit declares no checked exception, so unlike the other stop methods
		// this one has no -1 case.
		if(matrixProcessor == null){
			return 1;
		}
		matrixProcessor.stop();
		matrixProcessor = null;
		return 1;
	}
	
	@WebMethod
	public String startStateTransition(String pool, String transitionIds, String transitionMap){
		// Both JSON arguments are parsed before the pool name is checked, so malformed JSON makes
		// Gson throw even for an unknown pool; for example transitionMap {"1":2} becomes {1→2} and
		// transitionIds [3,4] becomes {3,4}.
		Gson gson = new Gson();
		Type listType = new TypeToken<Map<Integer, Integer>>(){}.getType();
		Map<Integer, Integer> transitionMapInst = gson.fromJson(transitionMap, listType);
		listType = new TypeToken<Set<Integer>>(){}.getType();
		Set<Integer> ids = gson.fromJson(transitionIds, listType);
		
		
		// A null pool throws NullPointerException here; an unrecognised name matches no branch, so
		// nothing runs, yet "{}" is still returned. Only factorPool, sentencePool and structPool
		// can be reached, and the mapper runs on a new thread that is never joined, so the reply
		// does not wait for the transition.
		if(pool.equals("phrase")){
			new Thread(new PoolStateTransitionMapper(factorPool, ids, transitionMapInst)).start();
		}else if(pool.equals("sentence")){
			new Thread(new PoolStateTransitionMapper(sentencePool, ids, transitionMapInst)).start();
		}else if(pool.equals("struct")){
			new Thread(new PoolStateTransitionMapper(structPool, ids, transitionMapInst)).start();
		}
		
		return "{}";
	}
	@WebMethod
	public String startStateTransitionByText(String pool, String transitionTexts, String transitionMap){
		// Works like startStateTransition, except entries are chosen by text: transitionTexts is a
		// JSON string set such as ["ab","cd"] that goes to PoolStateLookupTransitionMapper in
		// place of ids.
		Gson gson = new Gson();
		Type listType = new TypeToken<Map<Integer, Integer>>(){}.getType();
		Map<Integer, Integer> transitionMapInst = gson.fromJson(transitionMap, listType);
		listType = new TypeToken<Set<String>>(){}.getType();
		Set<String> texts = gson.fromJson(transitionTexts, listType);
		
		
		// The same pool names apply, and the same silent no-op follows for any other name.
		if(pool.equals("phrase")){
			new Thread(new PoolStateLookupTransitionMapper(texts, factorPool, transitionMapInst)).start();
		}else if(pool.equals("sentence")){
			new Thread(new PoolStateLookupTransitionMapper(texts, sentencePool, transitionMapInst)).start();
		}else if(pool.equals("struct")){
			new Thread(new PoolStateLookupTransitionMapper(texts, structPool, transitionMapInst)).start();
		}
		
		return "{}";
	}
}
