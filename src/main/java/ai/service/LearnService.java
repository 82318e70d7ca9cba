/*
 * Exposes a JAX-WS web service that turns JSON string arguments into calls on the tree-learning,
 * keyword, structure and question/answer components, and returns their results as JSON strings.
 * One instance owns the frequency tables, repositories and DAOs. It shares nodeRepo and edgeRepo
 * between the edge-weight pipeline, the migrations, the background trimming mapper and the QA
 * associator. The constructor connects three producers and one consumer to a threaded pipeline and
 * gives the same producers to TreeProcess; init() then starts the pipeline and destroy() stops it.
 * The QA associator and the article trigger are static, so all instances share them, and the
 * associator is built either in init() or lazily by the first QA call.
 */
package ai.service;

import ai.calc.select.PairwiseHardThresholdSelector;
import ai.calc.select.PairwiseWindowTTestSelector;
import ai.calc.select.Selector;
import ai.calc.select.SelectorChain;
import ai.dao.asynchron.FrequencyTable;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.SelectedPhraseFrequencyTable;
import ai.dao.asynchron.ShingleSentenceFrequencyTable;
import ai.dao.asynchron.ShingleThresholdDao;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.asynchron.StructureFrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.dao.joins.NodeCachingFactorsDao;
import ai.dao.joins.NodeFactorsDao;
import ai.dao.joins.StructCachingFactorsDao;
import ai.dao.joins.StructFactorsDao;
import ai.dao.store.DictRepository;
import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.index.subindex.impl.SubCategory;
import ai.index.unindex.impl.StructureDictEntry;
import ai.index.unindex.impl.UniHash;
import ai.learn.questionAnswer.BucketHandler;
import ai.learn.questionAnswer.QuestionAnswerAssociator;
import ai.learn.struct.EncodingTree;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;
import ai.learning.bean.InstructionBean;
import ai.learning.dao.QaPoolDao;
import ai.learning.parallel.AddOrIncrementCandidateProducer;
import ai.learning.parallel.EdgeWeightAdjustmentConsumer;
import ai.learning.parallel.HybridWeightAdjustmentProducer;
import ai.learning.parallel.PlainEdgeWeightProducer;
import ai.learning.pojo.InstructionEntity;
import ai.learning.pojo.QaPair;
import ai.learning.select.DynamicKeywordThresholdSelector;
import ai.learning.select.HighFreqWordSelector;
import ai.learning.select.HybridProbableTreeSelector;
import ai.learning.select.InputFilter;
import ai.learning.select.ResidNodeFilterParam;
import ai.learning.select.StructurePlainTextUIDPair;
import ai.learning.select.StructureTreeSelector;
import ai.learning.service.CategoryInstanceService;
import ai.learning.service.InstructionService;
import ai.learning.text.SubstitutionString;
import ai.learning.trigger.ArticleTrigger;
import ai.learning.trigger.ITrigger;
import ai.learning.trigger.KShingleTrigger;
import ai.mr.mapper.sql.AdjustPooledHybridEdgeMapper;
import ai.mr.mapper.sql.TrimNodeEdgesMapper;
import ai.mr.pipeline.ProducerConsumerPipeline;
import ai.mr.pipeline.ThreadedProducerConsumerPipeline;
import ai.service.imp.TreeProcess;
import ai.simulate.localtree.ProbablisticLocalTreeFinder;
import ai.simulate.localtree.StackingLocalTreeFinder;
import ai.simulate.montecarlo.TrackingMonteCarloSimulator;
import ai.utils.AiGlobal;
import ai.utils.LinkedTree;
import ai.utils.MonitorUtils;
import ai.utils.StringUtils;
import ai.utils.TreeXmlUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.jws.WebMethod;
import javax.jws.WebService;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Provide public web service.<br><br>
 * Segment content with getHighFreqKeywords().
 * 
 */
@WebService
public class LearnService {

    //----------------------- Shared Variables Section -------
    private static boolean _DEBUG_1 = true;
    private static boolean _DEBUG_2 = false;
    /**
     * _DEBUG_3 gates console traces of uid and result-set sizes in persistTree and of the parsed
     * encodings in adjustStructuralEdge; _DEBUG_4 and _DEBUG_5 gate further step traces in
     * adjustStructuralEdge and persistTree.
     */
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;
    private boolean isLinked = false;
    private Set<String> stoppingWords = null;
    /**
     * Sentence shingle frequencies, read by the HighFreqWordSelector that getHighFreqKeywords
     * builds on each call.
     */
    private FrequencyTable<Double> freqTable = new ShingleSentenceFrequencyTable(
            51200);
    /**
     * Phrase frequencies, read by the HybridProbableTreeSelector built in getProbableTrees.
     */
    private FrequencyTable<Double> phraseFreqTable = new SelectedPhraseFrequencyTable(
            5120000);
    /**
     * Structure frequencies, shared by the StructureTreeSelector in getProbableStructures and the
     * ProbablisticLocalTreeFinder built in initCRQA.
     */
    private IndexedFrequencyTable<Double> structureFreqTable = new StructureFrequencyTable(
            512000000);
    /**
     * Shared with the pipeline producers, the node and hybrid migrations, trimTree's background
     * mapper and the BucketHandler from initCRQA; associate() and initCRQA look up category nodes
     * through separate new NodeRepository objects instead.
     */
    private NodeRepository nodeRepo = new NodeRepository();
    /**
     * Shared with hybridAdjuster, incrProducer, the pipeline consumer, edge migrations, trimTree's
     * mapper and the BucketHandler, so all of them work on one repository object.
     */
    private EdgeRepository edgeRepo = new EdgeRepository();
    /**
     * A NodeFactorsDao wrapped by a caching layer, handed to HybridProbableTreeSelector in
     * getProbableTrees.
     */
    private FactorsDao factorDao = new NodeCachingFactorsDao(new NodeFactorsDao());
    /**
     * Structure counterpart of factorDao, handed to StructureTreeSelector in
     * getProbableStructures.
     */
    private FactorsDao structDao = new StructCachingFactorsDao(new StructFactorsDao());
    /**
     * Supplies the DynamicKeywordThresholdSelector in getHighFreqKeywords' selector chain.
     */
    private ShingleThresholdDao stdao = new ShingleThresholdDao();
    /**
     * Given both to hybridAdjuster and to the HybridProbableTreeSelector, so both use the same
     * instance.
     */
    private UniHash uniHash = new UniHash();
    /**
     * Backs the QA paging, detail, change-check and delete calls.
     */
    private QaPoolDao qaPoolDao = new QaPoolDao();
    private SubCategory subCategory = new SubCategory();
    /**
     * wordTable and nodeTable only feed the ProbablisticLocalTreeFinder built in initCRQA.
     */
    private StructWordProbTable wordTable = new StructWordProbTable();
    private StructNodeFreqTable nodeTable = new StructNodeFreqTable();

    /**
     * Counts persistTree calls between forced collections; it advances only while _DEBUG_1 is
     * true, because && short-circuits before the increment.
     */
    private static int _DEBUG_COUNT = 0;
    /**
     * Carries Integer items from the three producers to the consumer; it runs only between init()
     * and destroy().
     */
    private ProducerConsumerPipeline<Integer> edgeAdjuster;
    /**
     * Also handed to AdjustPooledHybridEdgeMapper by incrementPooledHybridEdges, besides feeding
     * the pipeline.
     */
    private HybridWeightAdjustmentProducer hybridAdjuster;
    private PlainEdgeWeightProducer plainEdgeAdjuster;
    private AddOrIncrementCandidateProducer incrProducer;
    /**
     * Static, so every LearnService instance shares one associator; once it is non-null the
     * callers' null checks skip rebuilding, so a later call with another category reuses the
     * associator built for the first.
     */
    private static QuestionAnswerAssociator qaProcessor = null;
    /**
     * Static trigger shared by all instances; getHighFreqKeywords calls its triggerLearning only
     * when IS_ARTICLE_LEARNING_SENSIBLE is set.
     */
    private static ITrigger acTrigger = new ArticleTrigger();
    /**
     * Reused by the QA methods; most other web methods create a fresh Gson per call instead.
     */
    private Gson gson = new Gson();
    private String[] essentialRels = AiGlobal.ESSENTIAL_RELATIONS;
    /**
     * Does the encoding-tree work for persist, update, adjust and candidate lookups, using the
     * producers created in the constructor.
     */
    private TreeProcess processer;
    private static String _MAPDIR = AiGlobal.CLUSTER_RANK_FILE_DIR;
    /**
     * Used only by associate(); initCRQA builds its own Path from the same AiGlobal constant.
     */
    private Path path = Paths.get(_MAPDIR);
    /**
     * Maps a category name to the numeric id that getQaList passes to qaPoolDao.
     */
    private CategoryInstanceService categoryInstanceService = new CategoryInstanceService();

    public LearnService() {
        // The pipeline is created and wired here but started only in init(), so all producers and
        // the consumer are attached before it runs.
        edgeAdjuster = new ThreadedProducerConsumerPipeline<>(3, 1,
                AiGlobal.EDGES_LEARNING_THREAD_COUNT, Integer.MAX_VALUE);
        // Gets the service's own nodeRepo, edgeRepo and uniHash rather than new ones.
        hybridAdjuster = new HybridWeightAdjustmentProducer(nodeRepo, edgeRepo, uniHash);
        edgeAdjuster.connect(hybridAdjuster);
        plainEdgeAdjuster = new PlainEdgeWeightProducer();
        edgeAdjuster.connect(plainEdgeAdjuster);
        incrProducer = new AddOrIncrementCandidateProducer(nodeRepo, edgeRepo);
        edgeAdjuster.connect(incrProducer);
        // The consumer is connected after the three producers and shares edgeRepo with them.
        edgeAdjuster.connect(new EdgeWeightAdjustmentConsumer(edgeRepo));
        // Initialize Conversion Helper
        processer = new TreeProcess(hybridAdjuster, plainEdgeAdjuster, incrProducer);
    }

    /**
     * Initializes the service, including initializing
     * {@link QuestionAnswerAssociator} and the {@link ProducerConsumerPipeline} object.
     * 
     */
    @PostConstruct
    public void init() {
        // With the flag set the associator is built eagerly for the default category; otherwise
        // the first QA call builds it with that call's category.
        if (AiGlobal.IS_CLUSTERANK_PREPAIRED_SENSIBLE) {
            qaProcessor = initCRQA(AiGlobal.CATEGORY_DEFAULT);
        }
        // Started last, after the optional associator setup.
        edgeAdjuster.start();
    }

    /**
     * Copies the configured relation names in array order into a list and returns them as a JSON
     * array of strings.
     */
    @WebMethod
    public String getEssentialAspects() {
        List<String> result = new ArrayList<>();
        for (String relation : essentialRels) {
            result.add(relation);
        }
        return new Gson().toJson(result);
    }

    /**
     * Returns one page of QA pairs for a category, plus totalRow, totalPage and the echoed paging
     * arguments, as a JSON object.
     */
    @WebMethod
    public String getQaList(String category, int pageNumber, int pageSize) {
        int cid = categoryInstanceService.getCategoryInstanceId(category);
        List<QaPair> qaPairList = qaPoolDao.getQaPairList(cid, pageNumber, pageSize);
        int totalRow = qaPoolDao.getQaPairCount(cid, pageNumber, pageSize);
        // Rounds up so a partial last page counts: 45 rows with pageSize 10 gives ceil(4.5) = 5
        // pages.
        int totalPage = (int) Math.ceil((double) totalRow / pageSize);
        Map<String, Object> result = new HashMap<>();
        result.put("list", qaPairList);
        result.put("totalRow", totalRow);
        result.put("totalPage", totalPage);
        result.put("pageNumber", pageNumber);
        result.put("pageSize", pageSize);
        return gson.toJson(result);
    }

    /**
     * Looks up a single QA pair by id and serialises it as it comes back.
     */
    @WebMethod
    public String getQaDetail(int qid) {
        QaPair qiPair = qaPoolDao.getQaPairVo(qid);
        return gson.toJson(qiPair);
    }

    /**
     * Associates a new question with its answer and reports {"status":"success"} or
     * {"status":"failed"}; when either text is null it returns "[]" without touching the
     * associator.
     */
    @WebMethod
    public String addQaDetail(String qaJson) {
        QaPair qaPair = gson.fromJson(qaJson, QaPair.class);
        String question = qaPair.getQuestion();
        String answer = qaPair.getAnswer();
        String category = qaPair.getCategory();
        String classId = qaPair.getClassId();
        Integer typeId = qaPair.getTypeId();
        String filename = qaPair.getFilename();
        if (question != null && answer != null) {
            boolean questionAnswerEdges = true;
            try {
                if (qaProcessor == null) {
                    // Lazy setup uses this request's category; an IOException inside initCRQA
                    // surfaces as a RuntimeException that is not caught here.
                    qaProcessor = initCRQA(category);
                }
                // A false result from associate is reported as failed, the same as an IOException.
                questionAnswerEdges = qaProcessor.associate(question, answer, category, classId,
                        typeId, filename);
            } catch (IOException e) {
                e.printStackTrace();
                questionAnswerEdges = false;
            }
            Map<String, Object> map = new HashMap<>();
            if (!questionAnswerEdges) {
                map.put("status", "failed");
            } else {
                map.put("status", "success");
            }
            return gson.toJson(map);
        }
        return "[]";
    }

    /**
     * Returns "[]" only when the question or answer is null, because updateQaEdge returns true
     * otherwise and a failed association shows up only as "failed" in the status map.
     */
    @WebMethod
    public String updateQaDetail(String qaJson) {
        QaPair qaPair = gson.fromJson(qaJson, QaPair.class);
        Map<String, Object> map = new HashMap<>();
        boolean isSuccess = updateQaEdge(qaPair, qaPair.getQid(), map);
        if (!isSuccess) {
            return "[]";
        }
        return gson.toJson(map);
    }

    /**
     * Updates a JSON list of QA pairs by id; the status map is overwritten per updated pair, so
     * the result reflects the last pair processed, and if every pair is unchanged the result is
     * "{}".
     */
    @WebMethod
    public String updateQaDetails(String qaJson) {
        List<QaPair> qaPairList = gson.fromJson(qaJson, new TypeToken<List<QaPair>>() {
        }.getType());
        Map<String, Object> map = new HashMap<>();
        for (QaPair qaPair : qaPairList) {
            QaPair tempQaPair = qaPoolDao.getQaPairVo(qaPair.getQid());
            // Pairs whose stored question and answer both equal the incoming ones are skipped
            // without re-association.
            if (tempQaPair.getQuestion().equals(qaPair.getQuestion()) && tempQaPair.getAnswer().equals(qaPair.getAnswer())) {
                continue;
            }
            boolean isSuccess = updateQaEdge(qaPair, qaPair.getQid(), map);
            if (!isSuccess) {
                // Stops at the first pair with a null question or answer; pairs earlier in the
                // list stay updated.
                return "[]";
            }
        }
        return gson.toJson(map);
    }

    /**
     * Re-associates an existing pair through the qid overload of associate and records the outcome
     * in map under "status"; the boolean only says whether both question and answer were present.
     */
    private boolean updateQaEdge(QaPair qaPair, int qid, Map<String, Object> map) {
        boolean result = false;
        String question = qaPair.getQuestion();
        String answer = qaPair.getAnswer();
        String category = qaPair.getCategory();
        String classId = qaPair.getClassId();
        Integer typeId = qaPair.getTypeId();
        String filename = qaPair.getFilename();
        if (question != null && answer != null) {
            // Set before the association runs, so it stays true even when association fails.
            result = true;
            boolean questionAnswerEdges = true;
            try {
                if (qaProcessor == null) {
                    qaProcessor = initCRQA(category);
                }
                questionAnswerEdges = qaProcessor.associate(qid, question, answer, category,
                        classId, typeId, filename);
            } catch (IOException e) {
                e.printStackTrace();
                questionAnswerEdges = false;
            }
            if (!questionAnswerEdges) {
                map.put("status", "failed");
            } else {
                map.put("status", "success");
            }
            return result;
        }
        return result;
    }

    /**
     * Takes a JSON array of pair ids, deletes them in one call and maps the DAO's boolean to a
     * success or failed status.
     */
    @WebMethod
    public String deleteQaDetail(String qaJson) {
        List<Integer> qids = gson.fromJson(qaJson, new TypeToken<List<Integer>>() {
        }.getType());
        boolean result = false;
        result = qaPoolDao.deleteQaPair(qids);
        Map<String, Object> map = new HashMap<>();
        if (result) {
            map.put("status", "success");
        } else {
            map.put("status", "failed");
        }
        return gson.toJson(map);
    }

    /**
     * 
     * INPUT: [{question:"xxx",answer:"xxx",classId:"xxx",typeId:"1",filename:"xxx"},{}]
     * OUTPUT:[]
     * 
     * @param qaJson
     */
    @WebMethod
    public String migrateQuestionAnswers(String qaJson, String category) {
        // Associates each entry of a JSON list of question/answer maps under one category, using a
        // local Gson that hides the field.
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Map<String, String>>>() {}.getType();
        List<Map<String, String>> qaList = gson.fromJson(qaJson, listType);
        List<Integer> questionAnswerEdges = new ArrayList<>();

        for (Map<String, String> qaPair : qaList) {
            String question = qaPair.get("question");
            String answer = qaPair.get("answer");
            String classId = qaPair.get("classId");
            // typeId must be present and numeric: Integer.parseInt throws NumberFormatException on
            // null or non-numeric text, which ends the whole call.
            Integer typeId = Integer.parseInt(qaPair.get("typeId"));
            String filename = qaPair.get("filename");

            // Returns at the first entry missing a question or answer; entries before it have
            // already been associated.
            if (question == null || answer == null) {
                return "[]";
            }
            try {
                if (qaProcessor == null) {
                    qaProcessor = initCRQA(category);
                }
                qaProcessor.associate(question, answer, category, classId, typeId, filename);
            } catch (IOException e) {
                // An IOException for one entry is printed and the loop moves on to the next entry.
                e.printStackTrace();
            }
        }
        return gson.toJson(questionAnswerEdges);
    }

    /**
     * INPUT: {"node": {"12904": "engineering, science"},"hybrid":
     * {"3753":"United States, engineering, science, technology"},"edge": {"16723": "2"}}
     * OUTPUT: {"status":"success","migrated":"3"}
     * 
     * @param migrationMapStr
     *            : json string for migration map for node, hybrid and edge.
     */
    @WebMethod
    public String migrateCandidates(String migrationMapStr) {
        // Expects a JSON object with optional "node", "hybrid" and "edge" sections, each mapping
        // numeric id strings to target aliases, as in the example above.
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> migrationMap = new Gson().fromJson(migrationMapStr,
                Map.class);
        Map<String, String> resultMap = new HashMap<>();
        try {
            // Sections run in order node, hybrid, edge, and nothing here undoes an earlier section
            // when a later one throws.
            Map<Integer, String> nodeMigration = convertToMigrationMap(migrationMap.get("node"));
            if (nodeMigration != null)
                nodeRepo.migrateNodesByAlias(nodeMigration);

            Map<Integer, String> hybridMigration = convertToMigrationMap(migrationMap.get("hybrid"));
            if (hybridMigration != null)
                nodeRepo.migrateNodesByAlias(hybridMigration);

            Map<Integer, String> edgeMigration = convertToMigrationMap(migrationMap.get("edge"));
            if (edgeMigration != null)
                edgeRepo.migrateEdge(edgeMigration);
            resultMap.put("status", "success");
            // The count is the number of entries across the sections present: one node, one hybrid
            // and one edge entry give "3".
            resultMap.put("migrated",
                    Integer.toString((nodeMigration == null ? 0 : nodeMigration.size())
                            + (hybridMigration == null ? 0 : hybridMigration.size())
                            + (edgeMigration == null ? 0 : edgeMigration.size())));
        } catch (Throwable e) {
            // Any Throwable, including NumberFormatException from a non-numeric id key, becomes a
            // failed status carrying the exception message.
            e.printStackTrace();
            resultMap.put("status", "failed");
            resultMap.put("msg", e.getMessage());
        }
        return new Gson().toJson(resultMap);
    }

    /**
     * INPUT: {"node": [14101],"hybrid":[3753],"edge": [16723]}
     * OUTPUT: {node={14101=University of Hawaii Manoa}, hybrid={3753=United States, engineering,
     * schience, technology}, edge={8632=United States}}
     * 
     * @param candidateIds
     *            : json string of candidate ids for node, hybrid and edge.
     */
    @WebMethod
    public String getCandidates(String candidateIds) {
        // Looks up display text for candidate ids; a section missing from the input is also
        // missing from the output map.
        Map<String, Map<Integer, String>> result = new HashMap<>();
        Gson gson = new Gson();
        Type listType = new TypeToken<Map<String, Collection<Integer>>>() {}.getType();
        Map<String, Collection<Integer>> ids = gson.fromJson(candidateIds, listType);
        try {
            Collection<Integer> candidateNodes = ids.get("node");
            Collection<Integer> candidateHybrid = ids.get("hybrid");
            Collection<Integer> candidateEdge = ids.get("edge");

            if (candidateNodes != null) {
                Map<Integer, String> nodes = processer.getNodeCandidates(candidateNodes);
                result.put("node", nodes);
            }

            if (candidateHybrid != null) {
                Map<Integer, String> hybrids = processer.getHybridCandidates(candidateHybrid);
                result.put("hybrid", hybrids);
            }

            if (candidateEdge != null) {
                Map<Integer, String> edges = processer.getEdgeCandidates(candidateEdge);
                result.put("edge", edges);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On IOException the method returns an empty string rather than a JSON document.
            return "";
        }
        return new Gson().toJson(result);
    }

    /**
     * Takes list of encoding options, with the 1st one as the master encoding, triggers
     * asynchronous trimming of edges for nodes in encoding 2~n.
     * 
     * INPUT: {"(10*(31*15))*12%1)":["(31*(10*15))*12%1",
     * "(12*10)*(31*15)%2","(12*(31*15))*10%1","(10*12)*(31*15)%2"]}
     * OUTPUT: 1 (Not yet conclude)
     * -----------------------------------------------------------------------
     * 
     * @param optionLists
     *            json for a map <MasterEncodingString, OtherOptionString#1, OtherOptionString#2 ...
     *            >
     * @return "1"
     */
    @WebMethod
    public String trimTree(String optionLists) {
        // For each master encoding, parses the master and its alternatives, then starts edge
        // trimming in a new thread.
        Gson gson = new Gson();
        Type listType = new TypeToken<Map<String, Collection<String>>>() {}.getType();
        Map<String, Collection<String>> options = gson.fromJson(optionLists, listType);
        Collection<Pair<String, Collection<String>>> parsed = new ArrayList<>();
        for (Map.Entry<String, Collection<String>> option : options.entrySet()) {
            Collection<EncodingTree> converted = EncodingTreeUtil
                    .parseAsNodeEncodingTrees(option.getValue());
            // The master string must parse to at least one tree, since next() on an empty iterator
            // throws NoSuchElementException; only the first parsed tree is used.
            EncodingTree selected = EncodingTreeUtil.parseAsNodeEncodingTrees(
                    Arrays.asList(new String[] { option.getKey() })).iterator().next();

            // A HashSet collapses alternatives that parse to the same encoding, so each is passed
            // once.
            Collection<String> encodings = new HashSet<>();
            for (EncodingTree e : converted) {
                encodings.add(e.getEncoding());
            }
            parsed.add(new ImmutablePair<>(selected.getEncoding(), encodings));
        }
        // The thread is not joined, so "1" is returned while trimming may still be running.
        new Thread(new TrimNodeEdgesMapper(parsed, edgeRepo, nodeRepo)).start();
        return "1";
    }

    /**
     * Process {@link EncodingTree} list, collect node/hybrid/edge candidates via load-on-demand.<br>
     * 
     * @param encodingList
     *            : [(12*(31*15))#8!#(31*12)%2_3!_8!_10!_10!,...]
     * @return json: {"node":["12904","3753"],"hybrid":["16723","58457"],"edge":["83958",
     *         "73828","81728","60761","59513"]}
     * 
     */
    @WebMethod
    public String persistTree(String encodingList) {
        // Parses a JSON array of encoding strings into trees and persists each in turn, collecting
        // created or found node, hybrid and edge ids.
        @SuppressWarnings("unchecked")
        List<String> selectedEncodings = new Gson().fromJson(encodingList, List.class);
        if (_DEBUG_5) {
            System.out.println("[DEBUG-5] 1.1 -- selectedEncodings size: "
                    + selectedEncodings.size());
        }
        Collection<EncodingTree> compactEncodingTrees = EncodingTreeUtil
                .parseAsNodeEncodingTrees(selectedEncodings);
        if (_DEBUG_5) {
            System.out.println("[DEBUG-5] 1.2 -- compactEncodingTrees size: "
                    + compactEncodingTrees.size());
        }
        // Maintain encoding <-> UID mapping
        Map<String, Integer> uidMap = new ConcurrentHashMap<String, Integer>();
        // LinkedHashSet values keep ids unique and in the order they were added, which is the
        // order they appear in the JSON.
        Map<String, Collection<Integer>> resultMap = new HashMap<String, Collection<Integer>>();
        resultMap.put("node", new LinkedHashSet<Integer>());
        resultMap.put("hybrid", new LinkedHashSet<Integer>());
        resultMap.put("edge", new LinkedHashSet<Integer>());
        for (EncodingTree e : compactEncodingTrees) {

            try {
                // Process trees, involves node/hybrid/edge derivations
                int uid = processer.persistEncodingTree(e, uidMap, resultMap);
                if (_DEBUG_3)
                    System.out.println("[DEBUG-3] 3.1 -- uidMap size: " + uidMap.size()
                            + " vs. resultMap size: " + resultMap.size());
                // Only positive uids are recorded, and uidMap is handed to each later
                // persistEncodingTree call, so trees later in the collection can see uids from
                // earlier ones.
                if (uid > 0) {
                    uidMap.put(e.getEncoding(), uid);
                }
            } catch (IOException e1) {
                // A tree that throws IOException is skipped; ids it added before failing remain in
                // resultMap.
                e1.printStackTrace();
            }
        }
        for (Collection<Integer> c : resultMap.values()) {
            // Drops any -1 from each id set, so the returned JSON holds no -1 entries.
            c.remove(-1);
        }
        // With _DEBUG_1 on, the check compares the count before incrementing: calls compare 0, 1,
        // ... and the 1026th call compares 1025 > 1024, forces a collection, prints VM stats and
        // resets to 0.
        if (_DEBUG_1 && _DEBUG_COUNT++ > 1024) {
            System.gc();
            MonitorUtils.printVM("persistTree");
            _DEBUG_COUNT = 0;
        }
        if (_DEBUG_3) {
            System.out.println("[DEBUG-3] 3.2 -- uidMap size: " + uidMap.size());
            System.out.println("            | -- resultMap node   size : "
                    + resultMap.get("node").size());
            System.out.println("            | -- resultMap hybrid size : "
                    + resultMap.get("hybrid").size());
            System.out.println("            | -- resultMap edge   size : "
                    + resultMap.get("edge").size());
        }
        return new Gson().toJson(resultMap);
    }

    /**
     * Extract node/hybrid/edge and update connecting edge weight and edge more node candidates from
     * a given encoding
     * -------------------------------------------------------------------
     * INPUT:
     * {"16":"(11*23)*16!16:25,11:3,23:0","32_25":"16*15!16:25,15:0"} or
     * {"16":"(11*23)*16!16:25,11:3,23:0", "32*25":"32*25!25:50,15:0"}
     * OUTPUT: {"node":["12904","3753"],"hybrid":["16723","58457"],
     * "edge":["83958","73828","81728","60761","59513"]}
     * -------------------------------------------------------------------
     * 
     * @param encodingMap
     *            : json for a map <NodeUid#, NodeEncodingTree>
     * @return json {"node":["12904","3753"],"hybrid":["16723","58457"],"edge":
     * <p>
     *         ["83958","73828","81728","60761","59513"]}
     */
    @WebMethod
    public String updateTree(String encodingMap) {
        // --- 1, Get CompositeEncodingTree from Json ---
        @SuppressWarnings("unchecked")
        Map<String, String> selectedEncodings = new Gson().fromJson(encodingMap, Map.class);
        // The parser returns trees keyed by integer node id; each key is passed with its tree to
        // the id-aware persistEncodingTree overload.
        Map<Integer, EncodingTree> compactEncodingTrees = EncodingTreeUtil
                .parseAsNodeEncodingTrees(selectedEncodings);

        // --- 2, Process compactEncodingTrees Map to derive configurations ---
        ConcurrentMap<String, Integer> uidMap = new ConcurrentHashMap<>();
        Map<String, Collection<Integer>> resultMap = new HashMap<>();
        resultMap.put("node", new LinkedHashSet<Integer>());
        resultMap.put("hybrid", new LinkedHashSet<Integer>());
        resultMap.put("edge", new LinkedHashSet<Integer>());
        for (Map.Entry<Integer, EncodingTree> e : compactEncodingTrees.entrySet()) {

            try {
                // Process trees, involves node/hybrid/edge derivations
                int uid = processer.persistEncodingTree(e.getKey(), e.getValue(), uidMap, resultMap);
                // As in persistTree, positive uids are stored under the tree's encoding and
                // visible to the entries processed after it.
                if (uid > 0) {
                    uidMap.put(e.getValue().getEncoding(), uid);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        for (Collection<Integer> c : resultMap.values()) {
            c.remove(-1);
        }
        return new Gson().toJson(resultMap);
    }

    /**
     * INPUT includes filter level. level=0 or null to use the default level.<br>
     * 
     * @param jsonSelectedKeywords
     * @param level
     * @return json string restricted to UI for one text.
     */
    @WebMethod
    public String getProbableTrees(String jsonSelectedKeywords, String level) {
        // A null level becomes "0", the default filter level; any other value must be an integer
        // string or parseInt throws NumberFormatException.
        if (level == null)
            level = "0";
        int levelInt = Integer.parseInt(level);
        @SuppressWarnings("unchecked")
        List<String> selectedKeywords = new Gson().fromJson(jsonSelectedKeywords, List.class);

        InputFilter<Map<String, ? extends Collection<String>>> filter;
        // The level is turned into filter parameters by ResidNodeFilterParam before the selector
        // is built.
        filter = new HybridProbableTreeSelector(phraseFreqTable, factorDao, uniHash,
                ResidNodeFilterParam.generatepParam(levelInt));
        Map<String, ? extends Collection<String>> result = filter.filter(selectedKeywords);
        // The selector's map is reshaped by tree2Xml before serialising.
        result = TreeXmlUtil.tree2Xml(result);
        return new Gson().toJson(result);
    }

    /**
     * Reduces text to short phrases, then search text, deduplicates them in a set, selects
     * matching structures and reshapes the result with tree2XmlStructEncoding.
     */
    @WebMethod
    public String getProbableStructures(String text) {
        Set<String> parts = new HashSet<String>(StringUtils.toSearchText(StringUtils
                .toShortPhrase(text)));
        InputFilter<Map<String, List<StructurePlainTextUIDPair>>> filter;
        filter = new StructureTreeSelector(structDao, structureFreqTable);
        Map<String, ? extends Collection<StructurePlainTextUIDPair>> result = filter.filter(parts);
        result = TreeXmlUtil.tree2XmlStructEncoding(result);
        return new Gson().toJson(result);
    }

    /**
     * INPUT: {"16":"(11*23)*16!16:25,11:3,23:0","32_25":"16*15!16:25,15:0"}
     * @param encodingMap : json for a map < EncodingTreeString, FullDefaultStructURI.<br>
     * @return array of UID of struct created.<br>
     */
    @WebMethod
    public String adjustStructuralEdge(String encodingMap) {
        // --- 1, Get CompositeEncodingTree from Json ---
        @SuppressWarnings("unchecked")
        Map<String, String> selectedEncodings = new Gson().fromJson(encodingMap, Map.class);
        if (_DEBUG_3)
            System.out.println("[DEBUG-3] selectedEncodings@adjustStructuralEdge() : "
                    + selectedEncodings);

        // --- 2, Process compactEncodingTrees Map to derive configurations ---
        Collection<Pair<String, StructEncodingTree>> compactEncodingTrees;
        // Each parsed pair keeps the input key as full text on the right-hand struct tree; the key
        // is later stored as the entry's full text and used to build its symbol.
        compactEncodingTrees = EncodingTreeUtil.parseAsStructEncodingTrees(selectedEncodings);
        Collection<StructureDictEntry> entries = new ArrayList<StructureDictEntry>();
        for (Pair<String, StructEncodingTree> e : compactEncodingTrees) {
            if (_DEBUG_4)
                System.out.println("[DEBUG-4] e@adjustStructuralEdge() : " + e);

            try {
                List<Integer> adjusted = new ArrayList<Integer>();
                adjusted.addAll(processer.adjustEdgeFromEncodingTree(e.getRight()));
                // A tree that adjusts no edges produces no dictionary entry.
                if (adjusted.size() == 0) {
                    if (_DEBUG_1)
                        System.out.println("[DEBUG-1] No edge to add/adjust for "
                                + e.getRight().getEncoding());
                    continue; // Skip for nothing to learn
                }

                // Create structDict entry and collect into array
                int bracketId = EncodingTreeUtil.getBracketId(e.getRight());
                // Nodes are collected in depth-first order, and the symbol is built from the full
                // text together with that node order.
                List<Integer> affectedNodes = processer.extractAffectedNodesDFSOrder(e.getRight());
                String symbol = processer.convertAsSymbol(e.getKey(), affectedNodes);
                if (_DEBUG_4)
                    System.out
                            .println(String
                                    .format("[DEBUG-4] e@adjustStructuralEdge(): Adding structure, adjusted edges: %s, included nodes: %s, with symbol: %s",
                                            adjusted, affectedNodes, symbol));

                // Bundles bracket id, adjusted edges, nodes, full text, struct encoding and symbol
                // into one entry.
                StructureDictEntry entry = new StructureDictEntry();
                entry.setBracketID(bracketId);
                entry.setEdges(adjusted);
                entry.setNodes(affectedNodes);
                entry.setFullText(e.getKey());
                entry.setStructEncoding(e.getValue().getEncoding());
                entry.setSymbol(symbol);
                entries.add(entry);
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (IllegalArgumentException e2) {
                // IOException or IllegalArgumentException drops only the current pair; the
                // remaining pairs are still processed.
                e2.printStackTrace();
            }
        }
        // All collected entries are saved together after the loop, and the returned ids are
        // serialised as a JSON array.
        Collection<Integer> savedStructs = processer.saveStructs(entries);
        return new Gson().toJson(savedStructs);
    }

    /**
     * The article based trigger pooling mechanism:
     * 1, save <Para,ThreshVal> pairs into PooledPhrases table;
     * 2, select seperate ranks for all phrases;
     * 3, pass phrase list with ranks into agent to associate QA.
     * -------------------------------------------------------------------
     * 
     * @param content
     * @param source
     * @return List of keyword groups, each a list of dictionary lookup maps
     */
    @WebMethod
    public String getHighFreqKeywords(String content, String source) {
        // A new DictRepository per call; it supplies stopping words and the bound dictionary for
        // the selector.
        DictRepository dictRepo = new DictRepository();
        // Stopping words are loaded once, on the first call, and cached on the instance.
        if (stoppingWords == null) {
            stoppingWords = dictRepo.getAllStoppingWords();
        }
        // TO BE SOLVED: add penalty for starting ' ' of most words.
        // Input article into pooling stack, handle it in the backstage.
        Set<String> parts = new HashSet<String>(StringUtils.toShortPhrase(content));
        if (_DEBUG_3)
            System.out.println("[DEBUG-3] parts from Content #: " + parts.size());

        // TO BE SOLVED: register content if the article wasn't handled before.
        ITrigger ksTrigger = new KShingleTrigger(content, parts, source);
        // Pooling runs before selection, once per request, with the deduplicated parts and the
        // source.
        ksTrigger.triggerPooling();
        if (AiGlobal.IS_ARTICLE_LEARNING_SENSIBLE)
            acTrigger.triggerLearning();

        // create selector chain
        Selector<Pair<SubstitutionString, Double>> windowSelector;
        windowSelector = new PairwiseWindowTTestSelector(4, 0.88);
        Selector<Pair<SubstitutionString, Double>> thresholdSelector = new DynamicKeywordThresholdSelector(
                0.6, stdao, 2.5);
        Selector<Pair<SubstitutionString, Double>> hardMinSelector;
        hardMinSelector = new PairwiseHardThresholdSelector(17.99);
        Selector<Pair<SubstitutionString, Double>> filterChain;
        // The chain order is window test, dynamic threshold, then hard minimum.
        filterChain = new SelectorChain(Arrays.asList(windowSelector, thresholdSelector,
                hardMinSelector));

        InputFilter<Collection<? extends Collection<SubstitutionString>>> freqSelector;
        freqSelector = new HighFreqWordSelector(
                dictRepo.bind("SegmentCh", new String[] { "SegmentEn" }), freqTable, filterChain);

        // Each returned group is a collection of candidate strings from the deduplicated parts.
        Collection<? extends Collection<SubstitutionString>> groups = freqSelector.filter(parts);

        // Group words
        List<List<Map<String, String>>> result = new ArrayList<>();
        for (Collection<SubstitutionString> strs : groups) {
            List<Map<String, String>> group = new ArrayList<>();
            for (SubstitutionString k : strs) {
                // Candidates whose full string contains a stopping word are dropped before
                // dictionary lookup.
                if (StringUtils.containsStoppingWord(stoppingWords, k.toFullString()))
                    continue;
                group.add(processer.isInDict(k));
            }
            // Groups that end up empty after stop-word removal are not returned.
            if (group.size() > 0) {
                result.add(group);
            }
        }
        if (_DEBUG_1)
            System.out
                    .println("[DEBUG-3] result@getHighFreqKeywords() : " + result.size());

        Gson gson = new Gson();
        return gson.toJson(result);
    }

    /**
     * Extracts high frequency keywords from a question joined with its answer.
     * 
     * @param question
     * @param answer
     * @param source
     *            : page URL
     * @return JSON of keyword groups, as from getHighFreqKeywords()
     */
    @WebMethod
    public String getPairKeywords(String question, String answer, String source) {
        // Joins with "?": question "What is X" and answer "A Y" become "What is X?A Y" before
        // extraction.
        return getHighFreqKeywords(question + "?" + answer, source);
    }

    /**
     * INPUT: can be an article
     * OUTPUT: one instruction per question/answer pair found in the content
     * -------------------------------------------------------------------
     * 
     * @param content
     * @param source
     *            : page URL
     * @return JSON of instruction beans built from question and answer
     */
    @WebMethod
    public String getInstructions(String content, String source, String category) {
        // Extracts question/answer pairs from the content and wraps each as an instruction bean
        // with an empty input.
        List<InstructionBean<String>> result = new ArrayList<>();
        // get question/answer pairs
        List<InstructionEntity> instructionList = InstructionService.getInstructionList(content);
        for (InstructionEntity entity : instructionList) {
            result.add(new InstructionBean<String>(entity.getQuestion(), "", entity.getAnswer()));
        }
        Gson gson = new Gson();
        return gson.toJson(result);
    }

    /**
     * Simulates trees for the substituted strings over the category's cluster-rank data and splits
     * each tree into instruction beans with at most limit in the split.
     */
    public List<InstructionBean<String>> associate(List<SubstitutionString> substituted,
            String category, int limit) {
        List<InstructionBean<String>> result = new ArrayList<>();
        try {
            ClusterRankDAO crdao = new FileDirectoryClusterRankReader(path, category);
            Collection<Integer> nodes = new NodeRepository().findNodesByCategory(crdao
                    .getCategory());

            StackingLocalTreeFinder finder = new StackingLocalTreeFinder(nodes, crdao,
                    new TrackingMonteCarloSimulator());
            List<Double> weights = new ArrayList<>();
            // Every input gets the same weight: three substitutions give [1.0, 1.0, 1.0]; add(i,
            // ...) appends because i always equals the current size.
            for (int i = 0; i < substituted.size(); i++) {
                weights.add(i, 1.0);
            }
            Collection<Tree<Integer, EdgeData>> trees = finder.simulateTrees(substituted, weights);
            for (Tree<Integer, EdgeData> tree : trees) {
                // split tree to a list of sub trees
                LinkedTree lt = LinkedTree.asLinkedTree(tree);
                // Each map entry pairs an instruction subtree with the subtree used as output
                // text.
                Map<LinkedTree, LinkedTree> lts = lt.splitTree(limit);
                for (Map.Entry<LinkedTree, LinkedTree> entry : lts.entrySet()) {
                    String instr = TreeXmlUtil.tree2Text(entry.getKey());
                    // Every bean from one tree gets that tree's name as input.
                    String input = lt.getName();
                    String output = TreeXmlUtil.tree2Text(entry.getValue());
                    InstructionBean<String> bean = new InstructionBean<>(instr, input, output);
                    result.add(bean);
                }
            }
            return result;
        } catch (IOException e) {
            // On IOException the beans built so far are returned, which is an empty list if the
            // reader or node lookup failed.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses a JSON array of ids and adjusts the pooled hybrid edges in a new thread, returning
     * before that work finishes.
     */
    @WebMethod
    public void incrementPooledHybridEdges(String tidLists) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Integer>>() {}.getType();
        List<Integer> ids = gson.fromJson(tidLists, listType);
        new Thread(new AdjustPooledHybridEdgeMapper(ids, hybridAdjuster)).start();
    }

    /**
     * Stops the edge pipeline started in init(); an interruption while stopping is swallowed.
     */
    @PreDestroy
    public void destroy() {
        try {
            edgeAdjuster.stop();
        } catch (InterruptedException e) {
            // interrupted while stopping, nothing more to do
        }
        return;
    }

    /**
     * Builds the QA associator over the category's cluster-rank reader and its nodes, stores it in
     * the static field and returns it.
     */
    private QuestionAnswerAssociator initCRQA(String category) {
        try {
            ClusterRankDAO crdao = new FileDirectoryClusterRankReader(Paths.get(
                    AiGlobal.CLUSTER_RANK_FILE_DIR), category);
            // manager find trees via this reader
            Collection<Integer> nodes = new NodeRepository().findNodesByCategory(crdao
                    .getCategory());
            // Assigns the shared static directly, so callers see it even before they use the
            // return value.
            qaProcessor = new QuestionAnswerAssociator(new BucketHandler(
                    nodeRepo,
                    edgeRepo,
                    new ProbablisticLocalTreeFinder(wordTable, nodeTable, nodes, crdao,
                            structureFreqTable, new TrackingMonteCarloSimulator())));
        } catch (IOException e) {
            // IOException is rethrown unchecked, so addQaDetail and updateQaEdge do not catch it
            // with their IOException handlers.
            throw new RuntimeException(e);
        }
        return qaProcessor;
    }

    /**
     * Converts a section's string ids to Integer keys, keeping the alias values; a missing section
     * gives null, which callers skip.
     */
    private Map<Integer, String> convertToMigrationMap(Map<String, String> map) {
        // a missing section yields null
        if (map == null) {
            return null;
        }
        Map<Integer, String> result = new HashMap<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Non-numeric keys throw NumberFormatException, and migrateCandidates reports that as
            // a failed status.
            result.put(Integer.parseInt(e.getKey()), e.getValue());
        }
        return result;
    }

    public static void main(String[] args) {
    }
}
