/*
 * Runnable that, for each pair of an encoded node tree and a collection of strings, builds a loose
 * trim selector and lets it split the matches into nodes and edges to remove. Edges returned
 * directly are deleted first, then every edge relating to each chosen node, and last the nodes
 * themselves in one call. The debug flags are fixed once, at class load, from the global debug
 * level.
 */
package ai.mr.mapper.sql;

import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.edge.BaseEdge;
import ai.learn.struct.EncodingTreeUtil;
import ai.learning.AiGlobalLrn;
import ai.learning.select.LooseNodeTrimSelector;
import ai.learning.select.NodeTrimSelector;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.tuple.Pair;

public class TrimNodeEdgesMapper implements Runnable {
    private static boolean _DEBUG_1;
    private static boolean _DEBUG_2;
    private static boolean _DEBUG_3;
    private static boolean _DEBUG_4;
    private static boolean _DEBUG_5;

    static {
        // Each flag turns on when the global level is at least its number, so level 3 enables
        // flags 1 to 3.
        _DEBUG_1 = _DEBUG_2 = _DEBUG_3 = _DEBUG_4 = _DEBUG_5 = false;
        //noinspection ConstantConditions
        if(AiGlobalLrn._DEBUG_LEVEL >= 5) _DEBUG_5 = true;
        //noinspection ConstantConditions
        if(AiGlobalLrn._DEBUG_LEVEL >= 4) _DEBUG_4 = true;
        //noinspection ConstantConditions
        if(AiGlobalLrn._DEBUG_LEVEL >= 3) _DEBUG_3 = true;
        //noinspection ConstantConditions
        if(AiGlobalLrn._DEBUG_LEVEL >= 2) _DEBUG_2 = true;
        //noinspection ConstantConditions
        if(AiGlobalLrn._DEBUG_LEVEL >= 1) _DEBUG_1 = true;
    }

	private Collection<Pair<String, Collection<String>>> options;
	private EdgeRepository repo;
	private NodeRepository nodeRepo;
	
	public TrimNodeEdgesMapper(Collection<Pair<String, Collection<String>>> options
								, EdgeRepository repo
								, NodeRepository nodeRepo) {
		this.options = options;
		this.repo = repo;
		this.nodeRepo = nodeRepo;
	}
	
	@Override
	public void run() {
		for(Pair<String, Collection<String>> o:options) {
			// Pairs with an empty tree string or an empty value collection are skipped before any
			// parsing.
			if(o.getKey().isEmpty() || o.getValue().isEmpty()) {
				continue;
			}
			
			//解析樹種。
			NodeTrimSelector selector = new LooseNodeTrimSelector(EncodingTreeUtil.parseNodeTree(o.getKey()), repo);
			// The left side holds node uids and the right side holds edge uids, as the loops below
			// use them.
			Pair<Collection<Integer>, Collection<Integer>> result = selector.filter(o.getValue());
			
			for(Integer i:result.getRight()) {
				repo.deleteEdge(i);
			}
			// Edges relating to each node are deleted before the node itself, so none is left
			// referring to a removed node.
			for(Integer i:result.getLeft()) {
				//清理關聯。
				Collection<BaseEdge> related = repo.edgesRelating(i);
				for(BaseEdge e:related) {
					repo.deleteEdge(e.getUid());
				}
			}
			try {
				if(_DEBUG_1) {
				    if(!result.getLeft().isEmpty()) System.out.println("[DEBUG-1] Delete Nodes: " + result.getLeft());
                }
				// An IOException here is only printed and the loop moves on to the next pair.
				// Edges already deleted for this pair stay deleted.
				nodeRepo.deleteNode(result.getLeft());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
