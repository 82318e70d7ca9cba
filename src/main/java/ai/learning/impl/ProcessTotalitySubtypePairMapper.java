/*
 * Loads a set of totality/subtype text pairs into two remote services. All node texts from the
 * pairs are collected, passed through the hybrid tree selector, and the selected encodings are
 * converted to XML and sent in one persistTree call. Each pair is then resolved to a parent and
 * child uid by plain-text lookup, and an addOrIncrementEdge request is sent for it. Pairs with an
 * unknown node or identical uids are skipped. The method returns null, so its results exist only
 * through the service calls.
 */
package ai.learning.impl;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;
import ai.keywords.SubstitutionUtil;
import ai.learning.select.SingleSelectHybridTreeSelector;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.utils.TreeXmlUtil;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * We store all grandfather nodes into a tree and include all pairs into Uniform
 * Graph
 */
public class ProcessTotalitySubtypePairMapper extends BaseMapper implements IMapper {

    @SuppressWarnings("unchecked")
    @Override
    public List<?> myMapping() {
        // The pairs, the selector and the target aspect all come from the parameter map, under
        // these exact keys.
        Collection<Pair<String, String>> totalitySubtypePair = (Collection<Pair<String, String>>) this.getParameters().get("totalitySubpairType");
        SingleSelectHybridTreeSelector singleSelector = (SingleSelectHybridTreeSelector) this.getParameters().get("selector");
        String targetAspect = (String) this.getParameters().get("targetAspect");

        // A HashSet, so a text appearing in several pairs is offered to the selector only once.
        Collection<String> nodesToAdd = new HashSet<String>();
        for (Pair<String, String> p : totalitySubtypePair) {
            nodesToAdd.add(p.getLeft());
            nodesToAdd.add(p.getRight());
        }

        Map<String, Pair<String, Double>> selected = singleSelector.filter(nodesToAdd);

        Collection<String> encodings = new HashSet<String>();
        for (Pair<String, Double> s : selected.values()) {
            System.out.println("Going to add: " + s.getLeft());
            encodings.add(s.getLeft());
        }
        // The tree is persisted before any edge is sent, so the edge loop below runs after the
        // nodes are stored.
        String callParam = new Gson().toJson(TreeXmlUtil.tree2Xml(encodings));
        AiServiceCall caller = new AiServiceCall();
        caller.callWS(AiServiceInfo.GWSLrnUrl, "persistTree", new Object[] { callParam });

        // add an edge for each pair whose nodes are both known
        for (Pair<String, String> p : totalitySubtypePair) {

            // getKey and getValue are the same members as getLeft and getRight above; each lookup
            // returns a map keyed by the text, so this reads the uid of that exact text.
            Integer parentUid = SubstitutionUtil.lookupByPlainText(p.getKey()).get(p.getKey());
            Integer childUid = SubstitutionUtil.lookupByPlainText(p.getValue()).get(p.getValue());
            if (parentUid == null || childUid == null) {
                System.out.println("No Node Found for:" + p);
                continue;
            }
            // Skips pairs whose two texts resolve to the same node.
            if (parentUid.equals(childUid)) {
                continue;
            }
            Map<String, String> req = new HashMap<String, String>();
            req.put("parent_uid", Integer.toString(parentUid));
            req.put("child_uid", Integer.toString(childUid));
            // Both weights are sent as 1; the edge direction is the literal "<-".
            req.put("parent_weight", Integer.toString(1));
            req.put("child_weight", Integer.toString(1));
            req.put("edge_direction", "<-");
            req.put("target_aspect", targetAspect);

            caller.callWS(AiServiceInfo.GWSUniUrl, "addOrIncrementEdge", new Object[] { new Gson().toJson(req) });

            System.out.println("Processed: " + p);
        }

        return null;
    }
}
