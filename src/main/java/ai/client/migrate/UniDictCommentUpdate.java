/*
 * Fetches all dids from UniDict and passes the whole list to NodeRepository.uniDictCommentUpdate
 * in one call.
 */
package ai.client.migrate;

import ai.dao.store.NodeRepository;
import ai.index.unindex.impl.UniDict;

import java.util.List;

public class UniDictCommentUpdate {
    public static void main(String[] args) {
        UniDict uniDict = new UniDict();
        List<Integer> dids = uniDict.getAllDids();
        NodeRepository repository = new NodeRepository();
        repository.uniDictCommentUpdate(dids);
    }
}
