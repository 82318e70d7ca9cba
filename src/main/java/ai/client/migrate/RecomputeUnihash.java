/*
 * Finds UniHash nodes whose stored plain text differs from the text rebuilt by joining the plain
 * texts of the uids in their brief encoding, and regenerates their trees. Target texts are grouped
 * by length in a TreeMap, so groups run shortest first. Each group is cut into chunks whose index
 * entries are deleted before a pool task selects a tree, sends it with updateTree and re-adds the
 * dictionary index in one transaction. Uids a task did not restore gather in a concurrent set and
 * are re-indexed together at the end; every handled node is then checked again and the ones still
 * wrong are printed.
 */
package ai.client.migrate;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.SelectedPhraseFrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.dao.joins.NodeCachingFactorsDao;
import ai.dao.joins.NodeFactorsDao;
import ai.dao.store.DictRepository;
import ai.index.AiTextDictionary;
import ai.index.DictZindex;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;
import ai.keywords.SubstitutionUtil;
import ai.learning.select.SingleSelectHybridTreeSelector;
import ai.utils.StringUtils;
import ai.utils.TreeXmlUtil;

import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;

/** 重新计算UniHash中各节点的文本，重新生成对应的知识树并恢复字典索引.
 */
public class RecomputeUnihash {
    
    /**
     * _DEBUG_1 is set true by the static block, which turns on the mismatch printout in recompute
     * and the processing limit in the first pass; _DEBUG_2 gates the missing-text printout.
     */
    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    
    static {
        _DEBUG_1 = true;
    }
    
    // 预定义的保留关键字.
    static String[] kepts = {"冥冥", "陌陌", "遥遥", "格格", "滚滚", 
                             "菁菁", "娃娃", "泡泡", "闪闪", "熠熠",
                             "重重", "淡淡", "年年", "济济", "峰峰"};
    
    /** 核心流程：
     *  1. 找出plain text与重建文本不一致的节点，按文本长度分组.
     *  2. 删除这些节点的字典索引，重新选择并生成知识树.
     *  3. 恢复索引，并最终检查仍有问题的节点.
     */
    @SneakyThrows
    public static void main(String[] argv) throws InterruptedException, ExecutionException {

        // 参数
        if (argv.length < 1) {
            System.out.println("Please specify batch capacity... such as \"RecomputeUnihash 2048\""); 
            return;
        }

        // A non-numeric argument throws NumberFormatException. Only nodes that have a
        // dictionary id count toward this limit.
        int limiter = Integer.valueOf(argv[0]); // 调试模式下最多处理的数量
        int counter = 0;

        UniHash uniHash = new UniHash();        
        ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        // toFix maps text length to target texts in ascending key order; lookup maps each target
        // text back to its uid, so when two nodes share a target text the later uid replaces the
        // earlier while the text appears twice in its length group.
        SortedMap<Integer, Collection<String>> toFix = new TreeMap<>();
        Map<String, Integer> lookup = new HashMap<>();
        
        // 需要调用单文本相似的距离计算函数.
        FactorsDao nodeFactorDao = new NodeCachingFactorsDao(new NodeFactorsDao());
        IndexedFrequencyTable<Double> factorFreqTable = new SelectedPhraseFrequencyTable(5120000);
        SingleSelectHybridTreeSelector selector = new SingleSelectHybridTreeSelector(factorFreqTable, nodeFactorDao, uniHash, 0.67);
        
        // 恢复索引使用.
        DictZindex idx = new DictZindex();
        DictRepository repo = new DictRepository();
        // didMap keeps the dictionary id of each node's target text so its index can be re-added
        // later; nodes whose text has no dictionary id get no entry and are never re-indexed.
        Map<Integer, Integer> didMap = new HashMap<>();
        
        // 绑定字典.
        AiTextDictionary dict = repo.bind("*", new String[0]);
        System.out.println("---First Pass Check---");
        for (Integer uid : uniHash.findAll()) {
        	
            UniHashEntry entry = uniHash.findByUid(uid);
            String realText = recompute(entry); // 如果plain text存在，而且不等于recompute.
            
            // A non-null result is the text the node should get; it is recorded even without a
            // dictionary id, but then the continue also skips the limit check below.
            if (realText != null) {
            	
                if (!toFix.containsKey(realText.length())) {
                    toFix.put(realText.length(), new ArrayList<>());
                }
                
                toFix.get(realText.length()).add(realText);
                lookup.put(realText, uid);
                int did = dict.getId(realText);
                if (did == -1) continue;
                didMap.put(uid, did);
                counter++;
            }
            
            // 调试模式下限制处理数量
            if (_DEBUG_1 && counter >= limiter) 
                break;
        }
        
        AiServiceCall caller = new AiServiceCall();
        
        // 记录下来，以备最终进行恢复. 存在的所有bad node.
        Set<Integer> badNodes2Restore = Collections.newSetFromMap(new ConcurrentHashMap<>());
        System.out.println("---Regenerating Nodes---");
        for (Map.Entry<Integer, Collection<String>> s : toFix.entrySet()) {
            System.out.println("Working on length: " + s.getKey());
            
            // 按CPU核数分块，交给线程池并行处理.
            List<Future<?>> fut = new ArrayList<>();
            // partition makes chunks of at most as many texts as there are processors, not that
            // many chunks; e.g. 10 texts on 4 processors give chunks of 4, 4 and 2.
            for (Collection<String> c : partition(s.getValue(), Runtime.getRuntime().availableProcessors())) {
                List<Integer> uids = new ArrayList<>();
                for (String str : c) {
                    uids.add(lookup.get(str));
                }
                // 先删除这些uid的索引.
                idx.deleteByUID(uids);
                fut.add(threadPool.submit(new Runnable() {
                    
                    @Override
                    @SneakyThrows
                    public void run() {
                        Map<Integer, String> callParamMap = new HashMap<>();
                        List<Integer> restore = new ArrayList<>();
                        try {
                            // 针对于c，获取相似度计算最高的一个.
                            Map<String, Pair<String, Double>> regenerated = selector.filter(c);
                            // Texts that are not target texts, or that already have an indexed
                            // node, are skipped without adding a uid to restore, so the matching
                            // uids stay in uids and reach badNodes2Restore.
                            for (String text : regenerated.keySet()) {
                                if (!lookup.containsKey(text)) {
                                    System.out.println("Bad generation:" + text); continue;
                                }
                                if (isExistingNode(text, dict, idx)) {
                                    System.out.println("Duplicate Node:" + text); continue;
                                }
                                System.out.println(String.format("Working on %s: %s", text, regenerated.get(text).getKey()));
                                int uid = lookup.get(text);
                                restore.add(uid);
                                // Only the first XML string tree2Xml produces for the selected
                                // tree, the Pair's key, is sent, keyed by uid.
                                callParamMap.put(uid, TreeXmlUtil.tree2Xml(
                                        Arrays.asList(regenerated.get(text).getKey())).iterator().next());
                            }
                            String callParam = new Gson().toJson(callParamMap);
                            // One updateTree call carries the whole chunk as a JSON object of uid
                            // to tree XML.
                            caller.callWS(AiServiceInfo.GWSLrnUrl, "updateTree", new String[]{callParam});
                        } catch (Exception e) {
                            // Nothing of this chunk is restored here; all its uids are restored at the end.
                            e.printStackTrace();
                            restore.clear();
                        }
                        
                        // 进行恢复.
                        try (IConn conn = new Conn()) {
                            conn.setAutoCommit(false);
                            for (Integer u : restore) {
                            	if (!didMap.containsKey(u)) continue;
                                idx.addDictIndex(u, didMap.get(u), conn);
                            }
                            conn.commit();
                        } catch (SQLException e) {
                            e.printStackTrace();
                            // The chunk's restores are not committed; they are retried at the end.
                            restore.clear();
                        }
                        // 去掉所有的已经恢复的，这样剩下的就是所有失败的.
                        uids.removeAll(restore); 
                        // The uids left after removing restore are those whose tree was not sent
                        // or whose re-index failed.
                        badNodes2Restore.addAll(uids);
                    }
                }));
            }
            // Waiting on every future finishes one length group before the next starts; an
            // exception escaping a task surfaces here as ExecutionException and ends main.
            for (Future<?> f : fut) f.get();
        }

        // 最后统一恢复上述所有的bad nodes.
        try (IConn conn = new Conn()) {
            // Second attempt to re-add the index of every unrestored uid with a dictionary id, in
            // one transaction; a failure here is only printed.
            conn.setAutoCommit(false);
            for (Integer u : badNodes2Restore) {
                if (!didMap.containsKey(u)) continue;
                idx.addDictIndex(u, didMap.get(u), conn);
            }
            conn.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        System.out.println("---Final Pass---");
        
        // 最终验证结果的起作用情况.
        List<Integer> badNodes = new ArrayList<>();
        // A handled uid counts as fixed only when recompute returns null and the node has plain
        // text, because recompute also returns null when the plain text is missing.
        for (Integer uid : lookup.values()) {
            UniHashEntry entry = uniHash.findByUid(uid);
            if (recompute(entry) == null
                    && SubstitutionUtil.getPlainText(entry.getUid()) != null)
                continue;
            else
                badNodes.add(uid);
        }
        System.out.println(badNodes); 
        // Shutting the pool down lets the JVM exit, since the fixed pool's worker threads are not
        // daemon threads.
        threadPool.shutdown();
    }
    
    
	// 是否存在等价节点.
    private static boolean isExistingNode(String text, AiTextDictionary dict, DictZindex idx) {
        // True only when the text has a dictionary id and the index maps that id to some node.
        int did = dict.getId(text);
        if (did == -1) return false;
        Map<Integer, Integer> uids = idx.getNidByDid(Arrays.asList(did));
        if (uids.containsKey(did)) {
            return true;
        }
        return false;
    }

    // 比较plain text与重建文本，返回需要处理的文本.
    private static String recompute(UniHashEntry entry) {
        String realPlainText = SubstitutionUtil.getPlainText(entry.getUid());
        // The rebuild runs before the null check, so a malformed brief encoding throws even for a
        // node without plain text.
        String reconPlainText = reconstruct(entry.getBriefEncoding());
        // 这种情况不参与.
        if (realPlainText == null) {
            if (_DEBUG_2) {
                System.out.println("No text: " + entry.getUid());
            }            
            return realPlainText;
        }
        // Only pure-Chinese plain texts that differ from their rebuild give a result; all other
        // cases give null. E.g. a 4-character plain text with a 3-character rebuild yields the
        // rebuild, unless it contains a kept word such as 滚滚, in which case the plain text itself
        // is returned.
        if (StringUtils.isPureChinese(realPlainText)
                && !reconPlainText.equals(realPlainText)) {
            if (_DEBUG_1) {
                System.out.println(String.format("%d: [%s, %s]", entry.getUid(), realPlainText, reconPlainText));
            }
            if (reconPlainText.length() < realPlainText.length()
                    && !containKept(realPlainText)) { // 不在保留
                return reconPlainText; 
            }
            else 
                return realPlainText;
        }
        return null;
    }
    
    // 根据index重新生成结果.
    private static String reconstruct(String briefJoin) {
        // The brief encoding must be comma-separated integers, else parseInt throws
        // NumberFormatException.
        String[] parts = briefJoin.split(",");
        List<Integer> uids = new ArrayList<>();
        for (String s : parts) {
            uids.add(Integer.parseInt(s));
        }
        StringBuilder recon = new StringBuilder();
        for (Integer u : uids) {
            String plainText = SubstitutionUtil.getPlainText(u);
            // A part with no plain text is appended by StringBuilder as the four characters
            // "null".
            recon.append(plainText);
        }
        
        // Only the joined result is trimmed, so spaces between parts remain.
        return recon.toString().trim();
    }
    
    // 分隔.
    private static List<Collection<String>> partition(Collection<String> set, int size) {
        List<Collection<String>> result = new ArrayList<>();
        List<String> currentList = new ArrayList<>();
        for (String s : set) {
            currentList.add(s);
            if (currentList.size() == size) {
                result.add(currentList);
                currentList = new ArrayList<>();
            }
        }
        // The last list is added even when empty, so 8 texts with size 4 give chunks of 4, 4 and
        // an empty one, which still gets a deleteByUID call and a task.
        result.add(currentList);
        return result;
    }
    
    // 判断意义单元是否含有特定的关键字词，这些关键字词不进行截取.
    private static boolean containKept(String text) {
        boolean result = false;
        // Null or empty text has no kept word, so false is returned.
        if (text == null || !(text.length() > 0)) return result;
        for (String key : kepts) {
            if (text.indexOf(key) > -1) {
                result = true;
                break;
            }
        }
        return result;
    }
}
