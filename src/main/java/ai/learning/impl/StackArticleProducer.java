/*
 * Turns each batch of substitution strings handed in by the pipeline into one batch of tree
 * entries. The injected tree finder looks up entries for the whole batch, and they are gathered
 * into a single list that is emitted as the only output item. Debug printing is switched on by a
 * level read once from the global simulation settings.
 */
package ai.learning.impl;

import ai.dao.asynchron.StructProbEntry;
import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;
import ai.mr.pipeline.ConnectedProducerConsumerPipeline;
import ai.simulate.AiGlobalSim;
import ai.simulate.localtree.LocalTreeFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StackArticleProducer extends ConnectedProducerConsumerPipeline<ArrayList<SubstitutionString>, ArrayList<StructProbEntry>> {
    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;

    static {
        // Each flag turns on at and above its own level, so a level of 3 sets the first three
        // flags and leaves the fourth and fifth false.
        if (AiGlobalSim._DEBUG_LEVEL >= 5) {
            _DEBUG_5 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 4) {
            _DEBUG_4 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 3) {
            _DEBUG_3 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 2) {
            _DEBUG_2 = true;
        }
        if (AiGlobalSim._DEBUG_LEVEL >= 1) {
            _DEBUG_1 = true;
        }
    }

    private LocalTreeFinder<SubstitutionString> finder;
    private int _APPROACH_UID = 4;

    /**
     * limitSize is passed unchanged to the base constructor, and the finder is kept for every
     * later produce call.
     */
    public StackArticleProducer(LocalTreeFinder<SubstitutionString> finder, int limitSize) {
        super(limitSize);
        this.finder = finder;
    }

    public void init() {
        // do nothing
    }

    public void cleanup() {
        // do nothing
    }

    @Override
    protected Collection<ArrayList<StructProbEntry>> produce(ArrayList<SubstitutionString> item) throws Exception {
        List<Integer> uids = new ArrayList<Integer>();

        // The whole batch goes to the finder in a single call, not one string at a time.
        Collection<StructProbEntry> structs = finder.findTrees(item);

        for (SubstitutionString s : item) {
            uids.addAll(SubstitutionUtil.substitutedStringtoUidList(s));
        }

        //stacked to entries
        ArrayList<StructProbEntry> entries = new ArrayList<StructProbEntry>();

        // Copies the finder's collection into the concrete list type that the pipeline's output
        // declares.
        for (StructProbEntry e : structs) {
            entries.add(e);
        }

        if (_DEBUG_2) {
            System.out.println("[DEBUG-2] Final stacked entries counts: " + entries.size());
        }

        // Wraps the list as a fixed-size, single-element collection, so each input batch yields
        // exactly one output item, which may be an empty list.
        return Arrays.asList(entries);
    }
}
