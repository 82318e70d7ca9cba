/*
 * Runs as a daemon that polls the compute engine's "stock" maps and flushes their entries to
 * storage through a mapper class loaded by name. Each round it copies the id and count maps into
 * three parallel lists, splits them into slices, and passes each slice to a new mapper's myMapping
 * on this thread. When the map has not grown, the thread sleeps longer each idle round. After
 * MaxCount idle rounds it frees DelegationDao's daemon slot and exits. setMR must be called before
 * start, since an empty class name makes Class.forName fail on the first flush.
 */
package ai.learning.dao;

import ai.dao.asynchron.HashCacheDaoThread;
import ai.distribute.DistributedConcurrentHashMap;
import ai.distribute.computeEngine.ComputeEngineController;
import ai.distribute.computeEngine.RMIComputeEngineController;
import ai.learning.LearningBean;
import ai.mr.IMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DgtDaoThread extends HashCacheDaoThread {
    protected static Long TIME_SLICE_GRANULARITY = 1024L;//TIME_SLICE_GRANULARITY当前是1024
    /**
     * Both maps are fetched again each round, so changes made through the controller are seen on
     * the next pass.
     */
    protected static DistributedConcurrentHashMap<LearningBean, Integer> repMapCount = null;
    protected static DistributedConcurrentHashMap<LearningBean, Integer> repMapIndex = null;

    protected static ComputeEngineController controller = new RMIComputeEngineController();

    protected List<LearningBean> repKList = new ArrayList<LearningBean>();
    protected List<Long> repIdxList = new ArrayList<Long>();
    protected List<Integer> repCntList = new ArrayList<Integer>();
    protected static DelegationDao<?> dgtDao = new DelegationDao<>();
    protected static int MaxCount = 8;

    private String MR = "";

    public void run() {
        try {
            while (true) {
            	repMapCount=controller.getLocalMap("stock", "stockCount", LearningBean.class, Integer.class);
                repMapIndex=controller.getLocalMap("stock", "stockId", LearningBean.class, Integer.class);

                // Stops after MaxCount rounds in a row without new entries; freeing the slot lets
                // a later save start a new daemon.
                if (myCount >= MaxCount) {
                    DelegationDao.giveupDaemon();
                    return;
                }
                // A flush runs only when the map has more entries than the last snapshot; entries
                // whose values change while the size stays the same do not trigger one.
                if (repIdxList.size() < repMapIndex.size()) {
                    myCount = 0;
                    repKList.clear();
                    repIdxList.clear();
                    repCntList.clear();
                    Iterator<Map.Entry<LearningBean, Integer>> iter = repMapIndex.entrySet().iterator();
                    while (iter.hasNext()) {
                        //TODO: use interlock to harmless the MAP.
                        Map.Entry<LearningBean, Integer> entry = iter.next();
                        LearningBean key = entry.getKey();
                        // Widening the Integer index to long, so a null value here throws and ends
                        // the thread through the catch below.
                        long index = entry.getValue();
                        repKList.add(key);
                        repIdxList.add(index);
                        // The count is looked up by the same key, which keeps the three lists
                        // aligned by position.
                        repCntList.add(repMapCount.get(key));
                    }

                    // Lists of more than 256 entries are cut into 256 slices; smaller lists go out
                    // as one slice.
                    int actualIOThread = repIdxList.size() > 256 ? 256 :1;
                    System.out.println("actualIOThread is "+actualIOThread);

                    for (int i = 0; i < actualIOThread; i++) {
                        List<Long> newrepIdxList = getSublist(repIdxList, i);
                        List<LearningBean> newrepKList = getSublist(repKList, i);
                        List<Integer> newrepCntList = getSublist(repCntList, i);
                        // Each slice gets a new mapper instance, and the slices are processed one
                        // after another on this thread.
                        IMapper mapper = (IMapper) Class.forName(MR).newInstance();
                        Map<String, Object> parameters = new HashMap<String, Object>();
                        parameters.put("indexList", newrepIdxList);
                        parameters.put("KList", newrepKList);
                        parameters.put("countList", newrepCntList);
                        mapper.setParameters(parameters);
                        mapper.myMapping();
                    }
                } else {
                    // The back-off grows linearly: starting from a reset to zero, the idle sleeps
                    // are 1024, 2048, … ms, each plus the 1024 ms below, about 45 s in total
                    // before the exit after eight idle rounds.
                    myCount++;
                    sleep(TIME_SLICE_GRANULARITY * myCount);
                }

                sleep(TIME_SLICE_GRANULARITY);//每次执行完1次，休息1次。
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed flush ends the daemon too: the slot is released so that the next save
            // starts a new daemon, which flushes the whole map again.
            DelegationDao.giveupDaemon();
        }
    }

   

    /**
     * Returns a copy of slice i out of 256, so clearing the snapshot lists on the next flush does
     * not change lists already handed to a mapper.
     */
    public <T> List<T> getSublist(List<? extends T> list, int i) {
        int listSize = list.size();
        //TODO: use cpu to divide the list.
        int subCount=listSize/256;
      

        List<T> newList = null;
        // The slice size is size/256; for example, with 1000 entries each slice holds 3 items, and
        // slice 255 starts at index 765.
        int startIndex = i * subCount;
        int endIndex;
        
        // The last slice, or the only slice for lists of 256 or fewer, runs to the end; with 1000
        // entries slice 255 takes indexes 765 to 999, that is 235 items.
        if (i + 1 != 256&& list.size() > 256) { //The last need some more 
            endIndex = (i + 1) * subCount;
        } else {
            endIndex = list.size();
        }
        
        newList = new ArrayList<>(list.subList(startIndex, endIndex));

        return newList;
    }

    public void setMR(String mr) {
        MR = mr;
    }

}
