/*
 * Saves encoding trees into the graph store and keeps the dictionary records in step.
 * persistEncodingTree walks a tree. Leaves become nodes through persistElementary, and inner trees
 * become hybrids through persistComposite or updateComposite. Those first save their children
 * through persistChilds, then link the parent to each child with persistEdges. Text already stored
 * as a node is reused, and its hybrid edges are queued for a weight increment instead of being
 * created again. A static syncMap makes threads and instances wait on each other for the same
 * text, and every new node or hybrid gets a background thread that ties it to a dictionary word
 * id.
 */
package ai.service.imp;

import ai.aspect.BaseAspect;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.DictRepository;
import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.AiTextDictionary;
import ai.index.DictZindex;
import ai.index.StructureDict;
import ai.index.subindex.SubDictInfo;
import ai.index.subindex.impl.SubDict;
import ai.index.unindex.impl.StructureDictEntry;
import ai.index.unindex.impl.UniDict;
import ai.index.unindex.impl.UniDictEntry;
import ai.index.utils.DictIndexUtils;
import ai.keywords.SubstitutionUtil;
import ai.learn.struct.ElementaryEncodingTree;
import ai.learn.struct.EncodingTree;
import ai.learn.struct.StructEncodingTree;
import ai.learning.parallel.AddOrIncrementCandidateProducer;
import ai.learning.parallel.HybridWeightAdjustmentProducer;
import ai.learning.parallel.PlainEdgeWeightProducer;
import ai.learning.text.SubstitutionString;
import ai.utils.MonitorUtils;
import ai.utils.StringUtils;
import ai.utils.comparator.StringLengthComparator;
import ai.utils.db.DBMapReduceQueryUtil;
import ai.vertex.BaseVertex;
import ai.vertex.hybrid.BaseHybrid;
import ai.vertex.node.BaseNode;
import ai.vertex.node.NodeData;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

import lombok.SneakyThrows;

/**
 * @desc For saving {@link StructureDict} relevant things
 * 
 *
 */
public class TreeProcess {
    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;
    @SuppressWarnings("unused")
	private static int _DEBUG_COUNT = 0;
    static {
        if ( true ) {
            _DEBUG_1 = true;
        }
    }
    /**
     * Static, so it is shared by every TreeProcess instance in the JVM. Keys are the plain text
     * being saved; a present key means some thread currently owns saving that text.
     */
    private static ConcurrentMap<String, Object> syncMap = new ConcurrentHashMap<>();

    private NodeRepository nodeRepo = new NodeRepository();
    private EdgeRepository edgeRepo = new EdgeRepository();

    /**
     * A new StructureDict per instance; saveStructs uses it to find subsets, delete them and save
     * entries.
     */
    private StructureDict structDict;
    private HybridWeightAdjustmentProducer hybridAdjuster;
    private PlainEdgeWeightProducer plainEdgeAdjuster;
    private AddOrIncrementCandidateProducer incrProducer;

    /**
     * The three producers receive integer ids for weight work that the rest of the pipeline does
     * later; none of them is called synchronously for its result here.
     */
    public TreeProcess(
        HybridWeightAdjustmentProducer hybridAdjuster, 
        PlainEdgeWeightProducer plainEdgeAdjuster,
        AddOrIncrementCandidateProducer incrProducer 
    ) {
        this.hybridAdjuster = hybridAdjuster;
        this.plainEdgeAdjuster = plainEdgeAdjuster;
        this.incrProducer = incrProducer;
        this.structDict = new StructureDict();
    }

    private void incrementHybridEdges(String uid) {
        // The uid arrives as text and is parsed here; text that is not an integer throws
        // NumberFormatException before anything is queued.
        hybridAdjuster.submit(Integer.parseInt(uid));
    }

    private void incrementEdgeWeights(String eid) {
        plainEdgeAdjuster.submit(Integer.parseInt(eid));
    }

    private void addCandidateEdge(String node1, String node2) {
        incrProducer.submit(Integer.parseInt(node1), Integer.parseInt(node2));
    }

    /**
     * Links a newly saved node or hybrid to a dictionary word id on its own thread, so the caller
     * returns before the link is written. Failures only print a stack trace and never reach the
     * caller.
     */
    private void associateRepresentation(String uid, String representation) {
        // Representations over 200 characters are silently skipped. Callers already check this and
        // fall back from desc to name.
        if( representation.length() > 200 ) {
            return;
        }
        
        final int id = Integer.parseInt(uid);
        Runnable toRun = new Runnable() {
            @Override
            @SneakyThrows
            public void run() {
                DictRepository repo = new DictRepository();
                // Binding "*" gives a lookup over the dictionaries, used only to find an existing
                // word id.
                AiTextDictionary lookupDict = repo.bind("*", new String[0]);
                DictZindex idx = new DictZindex();

                try (IConn conn = new Conn()) {
                    conn.setAutoCommit(false);
                    // if word can be found in en/ch dict then get
                    // did
                    // and use it
                    int did = lookupDict.getId(representation, conn);
                    // -1 means no dictionary has the word. Pure English text then goes into the
                    // UserEn dictionary and anything else into UserCh, and putWord's return value
                    // becomes the new word id.
                    if (did == -1) {
                        // if doesn't match anything, try
                        if (StringUtils.isPureEnglish(representation)) {
                            // user dictionary, only key now
                            // later should check whole dictionary and return one of them
                            did = repo.dict("UserEn").putWord(representation, conn);
                        } else {
                            did = repo.dict("UserCh").putWord(representation, conn);
                        }
                        // reset
                        idx = new DictZindex();
                    } 
                    // Both index writes and any new word share one transaction, committed together
                    // at the end. An SQLException before the commit leaves all of them unwritten.
                    idx.addDictIndex(id, did, conn);
                    // also add to dictIndexTable
                    DictIndexUtils.updateDictIndex(id, representation, conn);
                    conn.commit();
                } catch (SQLException e) {
                    e.printStackTrace();
                }                                
            }
        };

        new Thread(toRun).start();
    }

    /**
     * Releases ownership taken by registerOrCheckDuplicate so that any waiting thread's next
     * putIfAbsent succeeds. Every persist method calls it in a finally block with the same key it
     * registered.
     */
    private void completedPersist(String node) {
        syncMap.remove(node);
        if (_DEBUG_3) {
            System.out.println("[DEBUG-3] syncMap size @completedPersist() : " + syncMap.size());
        }
    }

    /**
     * putIfAbsent makes this caller the owner when no entry exists. Otherwise it polls every 100
     * ms until the owner's completedPersist removes the key and it becomes the owner. Every caller must call
     * completedPersist in a finally block, or waiters poll forever.
     */
    private void registerOrCheckDuplicate(String node) {
        // A null return means this thread inserted the key and now owns it. A non-null return
        // means another thread owns it, so the loop below waits.
        Object lock = syncMap.putIfAbsent(node, new Object());
        try {
            // wait until whoever registered this node has finished persisting it
            while (lock != null) {
                TimeUnit.MILLISECONDS.sleep(100);
                lock = syncMap.putIfAbsent(node, new Object());
                if (_DEBUG_5) {
                    System.out.println("[DEBUG-5] Coming into loop as node : " + node);
                }
            }
        } catch (InterruptedException e) {
            return;
        } 
        if (_DEBUG_3) {
            System.out.println("[DEBUG-3] syncMap size @registerOrCheckDuplicate() : " + syncMap.size());
        }
    }

    @SneakyThrows
    public Collection<Integer> saveStructs(Collection<StructureDictEntry> entries) {
        Set<Integer> result = new HashSet<>();
        UniDict uniDict = new UniDict();
        SubDict subDict = new SubDict();
        try (IConn conn = new Conn()) {
            conn.setAutoCommit(false);
            // Entries are stored under the sub-dictionary aliased "struct"; its subid keys every
            // UniDict lookup, insert and delete below.
            SubDictInfo subDictInf = subDict.getSubDictByAlias("struct");
            int subId = subDictInf.getSubid();
            for (StructureDictEntry entry : entries) {
                // delete potential duplicates first
                Collection<StructureDictEntry> subsets = this.structDict.findSubsets(entry);
                for (StructureDictEntry s : subsets) {
                    uniDict.deleteDict(subId, s.getDid(), conn);
                    this.structDict.delete(s.getDid(), conn);
                }
                
                int id = this.structDict.save(entry, conn);
                // abbreviate caps the comment at 100 characters, with the ellipsis counted inside
                // the 100.
                String comment = org.apache.commons.lang3.StringUtils.abbreviate(entry.getFullText(), 100);
                int uid = uniDict.getUid(subId, id, conn);
                // A negative uid means the struct id has no UniDict row yet, so one is created
                // with the group, the full text and the comment. An existing row is reused as it
                // is.
                if ( uid < 0 ) {
                    UniDictEntry uniEntry = new UniDictEntry(-1, subId, id);
                    uniEntry.setType(subDictInf.getDictGroup());
                    uniEntry.setPlainText(entry.getFullText());
                    uniEntry.setComment(comment);
                    uid = uniDict.addDict(uniEntry, conn);
                }
                // The result is a Set, so entries that resolve to the same uid are counted once.
                result.add(uid);
            } 
            conn.commit(); 
        } catch (SQLException e) {
            e.printStackTrace();
            // nothing was committed
            result.clear();
        }
        return result;

    }

    /**
     * Replaces each node's plain text inside fullText with a numbered placeholder "(n)". Numbers
     * follow the length-sorted order, not the order of the nodes list.
     */
    public String convertAsSymbol(String fullText, List<Integer> nodes) {
        if( _DEBUG_5 ) {
            System.out.println(String.format("[DEBUG-5] @convertAsSymbol: Converting plaintext: %s to symbol", fullText));
        }
        List<String> nodeStrs = new ArrayList<>();
        Set<String> nodeDupElim = new HashSet<>();
        // Plain text is looked up for every uid in one call. Duplicates are detected by text, so
        // two different uids with the same text still throw IllegalArgumentException.
        Map<Integer, String> entries = DBMapReduceQueryUtil.initPlainTextDesc(nodes);
        for(Integer i  : nodes  ) {
            if ( nodeDupElim.contains(entries.get(i)) ) {
                throw new IllegalArgumentException(
                    String.format("Cannot have duplicated nodes. Problematic UID: %d, problematic node: %s, current nodes: %s",
                        i,
                        entries.get(i),
                        nodeDupElim
                    )
                );
            }
            nodeStrs.add(entries.get(i));
            nodeDupElim.add(entries.get(i));
        }
        // longer text first to avoid smaller entry replaced first
        Collections.sort(nodeStrs, new StringLengthComparator(true));
        if( _DEBUG_5 ) {
            System.out.println(String.format("[DEBUG-5] @convertAsSymbol: Found nodes: %s with plaintext: %s", nodeStrs, fullText));
        }
        for(int i = 0; i < nodeStrs.size(); i++ ) {
            // Pattern.quote makes node text match literally. Every occurrence is replaced, not
            // just the first.
            fullText = fullText.replaceAll(Pattern.quote(nodeStrs.get(i)), String.format("(%d)", i + 1));
        }
        return fullText;
    }

    /**
     * Gathers the root uid of every subtree that dfsTraverse yields, the whole tree included. The
     * HashSet drops repeated uids before the list is built.
     */
    public List<Integer> extractAffectedNodesDFSOrder(StructEncodingTree tree) {
        Set<Integer> result = new HashSet<>();
        for(EncodingTree t : tree.dfsTraverse()) {
            // The cast assumes every subtree of a StructEncodingTree is itself a
            // StructEncodingTree; any other type throws ClassCastException.
            StructEncodingTree c = (StructEncodingTree)t;
            result.add(Integer.parseInt(c.getRoot()));
        }
        return new ArrayList<>(result);
    }
    
    /**
     * Adds or increments an undirected candidate edge from each tree root to each of its children,
     * with the children's subtrees handled first. The returned ids therefore list the deepest
     * edges before those of the current level.
     */
    public Collection<Integer> adjustEdgeFromEncodingTree(StructEncodingTree tree) throws IOException {
        final int uid = Integer.parseInt(tree.getRoot());         
        List<Integer> result = new ArrayList<>();
        for(EncodingTree et : tree.children()) {
            StructEncodingTree subTree = (StructEncodingTree)et;
            result.addAll(adjustEdgeFromEncodingTree(subTree));
        }
        // now deal with current level
        for(EncodingTree et : tree.children()) {
            StructEncodingTree subTree = (StructEncodingTree)et;
            final int childUID = Integer.parseInt(subTree.getRoot());
            EdgeData newEdge = new EdgeData(-1, uid, childUID, EdgeDirection.NO_DIRECTION);
            newEdge.set("parent_weight", 1);
            newEdge.set("child_weight", 1);
            // A new edge starts with weight 1 on both sides, and the call adds 1 to each weight of
            // an edge that already exists. The key of the returned pair is the edge id.
            int eid = edgeRepo.addOrIncrementEdge("candidates", newEdge, 1, 1).getKey();
            // A negative edge id stops the whole traversal with IOException. Edges already
            // adjusted at deeper levels stay adjusted.
            if( eid < 0 ) {
                throw new IOException(
                    String.format(
                        "Failed to adjust edge between %d and %d", 
                        newEdge.getParentId(),
                        newEdge.getChildId()
                    )
                );
            }
            result.add(eid);
            if ( _DEBUG_5 ) {
                System.out.println(
                    String.format(
                        "[DEBUG-1] Adjusted/added edge between %d and %d based on %s, returned eid %d", 
                        uid,
                        childUID,
                        tree.getEncoding(),
                        eid));
                
            }
        }
        return result;
    }
    
    /**
     * @desc Given an {@link EncodingTree}, this function will basically
     * add all of its subtree in it, both the node, the hybrid and edges between them
     * if they aren't existing already. For existing ones, it will adjust the weights.
     * 
     * However, to return uid should we search each time for existence in db?
     * Maybe a hashing and cache system is needed
     */
    public int persistEncodingTree(
        EncodingTree tree, 
        Map<String, Integer> uidMap,
        Map<String, Collection<Integer> > resultMap
    ) throws IOException {
        if ( _DEBUG_3 ) {
            System.out.println("[DEBUG-3] EncodingTree @persistEncodingTree : " + tree);
        }
        // first check if current tree is a hybrid, or just a primitive node
        if ( ! tree.children().isEmpty() ) {
            int comId = persistComposite(tree, uidMap, resultMap);
            resultMap.get("hybrid").add(comId);
            return comId; 
        } else {
            int nodeId = persistElementary(tree.getEncoding(), uidMap, resultMap);
            resultMap.get("node").add(nodeId);
            return nodeId;
        }
    }
    
    
    /**
     * Same dispatch as the other overload, except that a composite tree is written into the given
     * existing uid through updateComposite instead of being looked up or created. Leaves are still
     * found or created by text.
     */
    public int persistEncodingTree(
            int uid,
            EncodingTree tree, 
            ConcurrentMap<String, Integer> uidMap,
            Map<String, Collection<Integer> > resultMap
        ) throws IOException {
            if ( _DEBUG_3 ) {
                System.out.println("[DEBUG-3] EncodingTree @persistEncodingTree : " + tree);
            }
            // first check if current tree is a hybrid, or just a primitive node
            if ( ! tree.children().isEmpty() ) {
                int comId = updateComposite(uid, tree, uidMap, resultMap);
                resultMap.get("hybrid").add(comId);
                return comId; 
            } else {
                int nodeId = persistElementary(tree.getEncoding(), uidMap, resultMap);
                resultMap.get("node").add(nodeId);
                return nodeId;
            }
        }
    
    /**
     * The encoding is expected to be wrapped in one character on each side. For example "(cat)"
     * gives "cat", which becomes the lock key and the stored name and desc. An encoding shorter
     * than 2 characters throws StringIndexOutOfBoundsException.
     */
    private int persistElementary(
        String encoding,  
        Map<String, Integer> substitutionMap, 
        Map<String, Collection<Integer> >  resultMap
    ) throws IOException {
        String elementaryEncoding = encoding.substring(1, encoding.length() - 1);
        // The cache is keyed by the wrapped encoding, not the stripped text, and a hit skips
        // locking and the database.
        if ( substitutionMap.containsKey(encoding) ) {
            return substitutionMap.get(encoding);
        }
        // another check to eliminate empty encoding like "()"
        if ( elementaryEncoding.trim().isEmpty() ) {
            // -1 marks an empty or blank leaf, such as "()" or "( )". persistChilds keeps it out
            // of the cache but still adds it to the child list.
            return -1;
        }
        // Registration comes before the existence check, so two threads saving the same text
        // cannot both miss the lookup and both create a node.
        registerOrCheckDuplicate(elementaryEncoding);
        try {
            // A node found by text is returned as it is, after checkIfNodeExists has queued its
            // hybrid edge increments.
            int existingUid = checkIfNodeExists(elementaryEncoding);
            if ( existingUid != -1 ) {
                return existingUid;
            }
            NodeData nd = new NodeData(elementaryEncoding, elementaryEncoding, -1);
            int result = nodeRepo.addNode("nodeCandidate", nd);
            if ( result < 0 ) {
                throw new IOException("Failed to save node:" + elementaryEncoding);
            }
            // Name and desc are both the stripped encoding here, so the name branch is reached
            // only when both are over 200 characters, and then the final branch runs.
            if (nd.getDesc().length() <= 200) {
                associateRepresentation(Integer.toString(result), nd.getDesc());
            } else if (nd.getName().length() <= 200) {
                associateRepresentation(Integer.toString(result), nd.getName());
            } else {
                if( _DEBUG_1 ) {
                    System.out.println("[DEBUG-1] Both name and desc too long");
                }
            }
            resultMap.get("node").add(result);
            if (_DEBUG_5) {
                System.out.println(String.format("[DEBUG-5] Added node %s with UID %d", elementaryEncoding, result)   );
            }
            return result;             
        } finally {
            completedPersist(elementaryEncoding);
        }
    }
    
    
    
    /**
     * Rebuilds the hybrid stored at the given uid from the tree's current children, then adds or
     * increments the parent-to-child edges. The cache is checked first, so an encoding already in
     * uidMap returns the cached id and the uid argument is ignored.
     */
    private int updateComposite(
        int uid,
        EncodingTree compositeNode, 
        ConcurrentMap<String, Integer> uidMap, 
        Map<String, Collection<Integer>> resultMap
    ) throws IOException {
        if ( uidMap.containsKey(compositeNode.getEncoding()) ) {
            return uidMap.get(compositeNode.getEncoding());
        }     
        
        // Every parenthesis is removed to form the text. For example "((a)(b c))" becomes "ab c",
        // which is used as the lock key, name and desc.
        String desc = compositeNode.getEncoding().replaceAll(Pattern.quote("("), "").replaceAll(Pattern.quote(")"), "");
        registerOrCheckDuplicate(desc);
        try {
            
            int existingUid = uid;

            // now time to go down the lane
            List<Integer> childUids = persistChilds(compositeNode, uidMap, resultMap);
            NodeData hybrid = new NodeData();
            hybrid.setDesc(desc);
            hybrid.setName(desc);
            
            // above procedures might actually be very time consuming
            int resultId = nodeRepo.updateHybrid(existingUid, hybrid, childUids);
            if (hybrid.getDesc().length() <= 200) {
                associateRepresentation(Integer.toString(resultId), hybrid.getDesc());
            } else if (hybrid.getName().length() <= 200) {
                associateRepresentation(Integer.toString(resultId), hybrid.getName());
            } else {
                if( _DEBUG_1 ) {
                    System.out.println("[DEBUG-1] Both name and desc too long");
                }
            }
            resultMap.get("hybrid").add(resultId);
            // persist edge will also check if each edge already exists, if so
            // increment weights, if not
            // add edges up
            persistEdges(resultId, childUids, resultMap);
            
            if (_DEBUG_5) {
                System.out.println(String.format("[DEBUG-5] Added hybrid %s with UID %d", desc, resultId));
            }
            return resultId;            
        } finally {
            completedPersist(desc);
        }
    }
    
    /**
     * Finds or creates the hybrid for a composite tree. An existing hybrid with the same text is
     * returned without saving its children or edges, so only new hybrids trigger the recursive
     * save of their subtree.
     */
    private int persistComposite(
            EncodingTree compositeNode, 
            Map<String, Integer> uidMap, 
            Map<String, Collection<Integer>> resultMap
        ) throws IOException {
            if ( uidMap.containsKey(compositeNode.getEncoding()) ) {
                return uidMap.get(compositeNode.getEncoding());
            }     
            if ( _DEBUG_5 ) System.out.println(String.format("[DEBUG-5] 2.1 Cehcking node : %s", compositeNode));
            String desc = compositeNode.getEncoding().replaceAll(Pattern.quote("("), "").replaceAll(Pattern.quote(")"), "");
            registerOrCheckDuplicate(desc);
            if ( _DEBUG_5 ) System.out.println(String.format("[DEBUG-5] 2.2 Cehcked node : %s", desc));
            try {
                
                // check if node exists, if doesn' just create one and return its UID
                // if exists, adjust edge
                int existingUid = checkIfNodeExists(desc);
                if ( existingUid != -1 ) {
                    return existingUid;
                }
                if ( _DEBUG_5 ) System.out.println("[DEBUG-5] 2.3 checkIfNodeExists : " + existingUid);
                // now time to go down the lane
                List<Integer> childUids = persistChilds(compositeNode, uidMap, resultMap);
                if ( _DEBUG_5 ) System.out.println("[DEBUG-5] 2.4 persistChilds : " + childUids);
                if ( _DEBUG_5 ) MonitorUtils.printVM("persistTree");
                NodeData hybrid = new NodeData();
                hybrid.setDesc(desc);
                hybrid.setName(desc);
                
                // above procedures might actually be very time consuming
                int resultId = nodeRepo.defineHybrid("hybridCandidate", hybrid, childUids);
                if ( _DEBUG_5 ) System.out.println("[DEBUG-5] 2.5 defineHybrid : " + resultId);
                if ( _DEBUG_5 ) MonitorUtils.printVM("defineHybrid");
                
                if (hybrid.getDesc().length() <= 200) {
                    associateRepresentation(Integer.toString(resultId), hybrid.getDesc());
                } else if (hybrid.getName().length() <= 200) {
                    associateRepresentation(Integer.toString(resultId), hybrid.getName());
                } else {
                    if( _DEBUG_1 ) {
                        System.out.println("[DEBUG-1] Both name and desc too long");
                    }
                }
                if ( _DEBUG_5 ) System.out.println("[DEBUG-5] 2.6 associateRepresentation : " + hybrid.getDesc().length());
                resultMap.get("hybrid").add(resultId);
                if (_DEBUG_5) {
                    System.out.println(String.format("[DEBUG-5] 2.7 Added hybrid %s with UID %d", desc, resultId)   );
                    MonitorUtils.printVM("Added hybrid");
                }
                // persist edge will also check if each edge already exists, if so
                // increment weights, if not
                // add edges up
                persistEdges(resultId, childUids, resultMap);
                if ( _DEBUG_5 ) System.out.println("[DEBUG-5] 2.8 persistEdges with child size : " + childUids.size());
                if ( _DEBUG_5 ) MonitorUtils.printVM("persistEdges");
                return resultId;            
            } finally {
                completedPersist(desc);
                if ( _DEBUG_5 ) System.out.println("[DEBUG-5] 2.9 completedPersist : " + desc);
            }
        }

    /**
     * Finds a uid whose stored plain text equals desc exactly, or returns -1. Finding one also
     * queues a weight increment for that uid's hybrid edges.
     */
    private Integer checkIfNodeExists(String desc) {
        Map<String, Integer> lookUp = SubstitutionUtil.lookupByPlainText(desc);
        Integer uid = lookUp.get(desc);
        if ( uid != null ) {
            // will increment all edges of this hybrid, including self 2 self ones
            // but its fine.. as long all of them are increment their weights this should be fine
            // parent wieght barely matter in decision making
            incrementHybridEdges(Integer.toString(uid));
            if ( _DEBUG_5 ) {
                System.out.println(String.format("[DEBUG-5] Existing UID %d found for %s", uid, desc));
            }
            return uid;
        }
        return -1;
    }

    /**
     * Returns the shingle's full text under "word" and a code under "segment". The code is "0" for
     * a dictionary word, "2" when the text has an id in the bound user and segment dictionaries,
     * and "1" otherwise.
     */
    public Map<String, String> isInDict(SubstitutionString shingle) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("word", shingle.toFullString());

        DictRepository repo = new DictRepository();
        AiTextDictionary userDict = repo.bind("UserCh", new String[] {
                "UserEn", "SegmentCh", "SegmentEn"
        });
        if (shingle.isDictionaryWord()) {
            result.put("segment", "0");

        } else if (userDict.getId(shingle.toFullString()) != -1) {
            result.put("segment", "2");

        } else {
            result.put("segment", "1");
        }
        return result;
    }

    /**
     * Resolves each child to a uid, in child order, through the cache first. Leaf trees go to
     * persistElementary and all other trees to persistComposite, so deep subtrees are saved
     * recursively.
     */
    private List<Integer> persistChilds(
        EncodingTree compositeNode, 
        Map<String, Integer> uidMap, 
        Map<String, Collection<Integer>> resultMap
    ) throws IOException {
        List<Integer> result = new ArrayList<>();
        for(EncodingTree t : compositeNode.children()) {
            Integer uid = uidMap.get(t.getEncoding());
            if ( uid == null ) {
                if( t instanceof ElementaryEncodingTree )  {
                    uid = persistElementary(t.getEncoding(), uidMap, resultMap);
                } else {
                    uid = persistComposite(t, uidMap, resultMap);
                }
                // Only positive uids are cached, so a blank leaf's -1 is recomputed each time it
                // appears but is still added to the result list.
                if ( uid > 0 ) {
                    // only put those valid into map
                    uidMap.put(t.getEncoding(), uid);
                }
            }
            result.add(uid);
        }
        return result;
    }

    /**
     * Adds or increments a parent-to-child edge for each child uid and returns the edge ids in
     * child order. A child equal to the parent is skipped, so a hybrid never gets an edge to
     * itself.
     */
    private Collection<Integer> persistEdges(int parent, List<Integer> uids, 
            Map<String, Collection<Integer>> resultMap) throws IOException {
        List<Integer> result = new ArrayList<>();
        for (Integer uid : uids) {
            if( uid == parent ) {
                continue;
            }
            EdgeData toAdd = new EdgeData(-1, parent, uid, EdgeDirection.PARENT_TO_CHILD);
            toAdd.set("parent_weight", 1);
            toAdd.set("child_weight", 1);
            
            Pair<Integer, Boolean> resultUID = edgeRepo.addOrIncrementEdge("candidates", toAdd, 1, 1);
            result.add(resultUID.getKey());
            // The edge id is recorded under "edge" only when the repository's returned flag is
            // true.
            if( resultUID.getRight() ) {
                // highly possibly redundancy as I pass in resultMap..
                resultMap.get("edge").add(resultUID.getKey());
            }
            if (_DEBUG_5) {
                System.out.println(String.format("[DEBUG-5] Added Edge, Parent UID: %d, Child UID: %d, EID: %d",
                        parent,
                        uid,
                        resultUID.getKey()
                ));
            }
        }
        return result;
    }

    /**
     * Keeps only ids that resolve to a BaseNode and maps each node's uid to its desc. Ids that
     * resolve to nothing or to a hybrid are left out.
     */
    public Map<Integer, String> getNodeCandidates(Collection<Integer> nid) throws IOException {
        Map<Integer, String> result = new HashMap<>();
        for(Integer i : nid) {
            BaseVertex vertex = nodeRepo.getVertex(i);
            if ( vertex != null && vertex instanceof BaseNode ) {
                BaseNode node = (BaseNode)vertex;
                result.put(node.getUid(), node.getDesc());
            }
        }
        return result;
    }

    /**
     * instanceof is false for null, so missing ids drop out just as non-hybrids do.
     */
    public Map<Integer, String> getHybridCandidates(Collection<Integer> nid) throws IOException {
        Map<Integer, String> result = new HashMap<>();
        for(Integer i : nid) {
            BaseVertex vertex = nodeRepo.getVertex(i);
            if ( vertex instanceof BaseHybrid ) {
                BaseHybrid node = (BaseHybrid)vertex;
                result.put(node.getUid(), node.getDesc());
            }
        }
        return result;
    }

    public Map<Integer, String> getEdgeCandidates(Collection<Integer> nid) throws IOException {
        Map<Integer, String> result = new HashMap<>();
        for(Integer i : nid) {
            BaseAspect edge = edgeRepo.findEdgeByEid(i);
            BaseVertex parent = nodeRepo.getVertex(edge.getParentUid());
            BaseVertex child = nodeRepo.getVertex(edge.getChildUid());
            
            // Example: parent desc "cat", direction PARENT_TO_CHILD and child desc "tail" give
            // "cat PARENT_TO_CHILD tail", assuming the direction prints as its enum name.
            String resultStr = String.format("%s %s %s", parent.getDesc(), edge.getDirection(), child.getDesc());
            result.put(i, resultStr);
        }
        return result;
    }
}
