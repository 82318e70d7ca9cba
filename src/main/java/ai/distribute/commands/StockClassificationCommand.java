/*
 * Gives each candlestick bean in the batch a category number and returns the numbers as strings,
 * in input order. Shared maps keep the state across commands: "stockId" maps a representative bean
 * to its category, "stockCount" counts its members, and "vars" holds the counter "seq" and four
 * RealDistributionClassifier objects keyed max, min, init and final, which must be there before
 * execute runs. When stockCount is empty, the first bean founds category 0. Later beans join the
 * nearest representative if all four classifiers accept them; otherwise they open a new category.
 */
package ai.distribute.commands;

import ai.distribute.DistributedConcurrentHashMap;
import ai.distribute.computeEngine.Command;
import ai.learning.LearningBean;
import ai.learning.bean.KStickBean;
import ai.utils.RealDistributionClassifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StockClassificationCommand extends Command implements Serializable {

    private static final long		serialVersionUID	= 2691244079940507237L;
    private List<? extends KStickBean<?>>	stockbeans;

    /**
     * The same threshold is passed to all four classify calls.
     */
    private static double			ALPHA				= 0.45;

    public StockClassificationCommand(List<? extends KStickBean<?>> stockbeans){
        this.stockbeans = stockbeans;
    }

    @Override
    protected Object execute() {
        long seq = 0;
        DistributedConcurrentHashMap<LearningBean, Integer> stockCount = getLocalMap("stockCount", LearningBean.class, Integer.class);
        DistributedConcurrentHashMap<LearningBean, Integer> stockId = getLocalMap("stockId", LearningBean.class, Integer.class);

        KStickBean<?> lb = null;
        List<String> result = new ArrayList<String>();

        int size = stockbeans.size();
        for (int i = 0; i < size; i++) {
            KStickBean<?> k = stockbeans.get(i);
            // Returns -1 except when stockCount was empty, and only in that case is the bean's own
            // new number used directly.
            seq = addStockIfMapEmpty(stockCount, stockId, k);
            // The bean's values go into the classifiers before isSimilar runs, so each bean is
            // judged against a distribution that already includes it.
            addValuetoClassifier(k);

            if (seq >= 0) {
                result.add(String.valueOf(seq));
            } else {
                lb = isSimilar(k);
                if (lb != null) {
                    //返回 k 线图所属的分类代号
                    result.add(Integer.toString(increaseBeanCount(lb, stockCount, stockId)));
                } else {
                    result.add(Integer.toString(addStockRegardless(k, stockCount, stockId)));
                }
            }
        }

        return result;

    }

    /**
     * Seeds both maps with the bean and returns its new number when stockCount has no entries.
     * Otherwise it returns -1, which sends the caller down the similarity path.
     */
    private long addStockIfMapEmpty(DistributedConcurrentHashMap<LearningBean, Integer> stockCount,
            DistributedConcurrentHashMap<LearningBean, Integer> stockId, LearningBean bean) {
        int count = 0;
        int seq = 0;

        if (stockCount.isEmpty()) {
            count = 1;
            seq = ppSeq();
            stockId.put(bean, seq);
            getLocalMap("stockCount").put(bean, count);
            return seq;
        }
        return -1;
    }

    private void addValuetoClassifier(KStickBean<?> nBean) {

        KStickBean<?> lb = null;

        // Given the parameter type, this test fails only for a null bean.
        if (nBean instanceof KStickBean) {
            lb = nBean;
            classifier("max").addValue(lb.getMaxValue());
            classifier("min").addValue(lb.getMinValue());
            classifier("init").addValue(lb.getInitialValue());
            classifier("final").addValue(lb.getFinalValue());
        } else {
            return;
        }
    }

    /**
     * Returns the counter's value from before the increment, starting at 0. If seq holds 2,
     * replace("seq", 2, 3) succeeds and 2 is returned. If another command moved it to 3 first, the
     * loop rereads 3, stores 4 and returns 3.
     */
    private int ppSeq() {
        DistributedConcurrentHashMap<Object, Object> vars = getLocalMap("vars");

        vars.putIfAbsent("seq", 0);
        int seq = (Integer)vars.get("seq");
        while (!vars.replace("seq", seq, seq + 1)) {
            seq = (Integer)vars.get("seq");
        }
        return seq;
    }

    private RealDistributionClassifier classifier(String id) {
        // Returns null if the key is absent, and the caller's addValue or classify call then
        // throws NullPointerException.
        return (RealDistributionClassifier)(getLocalMap("vars").get(id));
    }

    /**
     * 
     * @category 判断是不是相似的 K 线图
     */
    private KStickBean<?> isSimilar(KStickBean<?> nBean) {
        // The checks stop at the first rejection, so later classifiers are not consulted for that
        // bean.
        boolean isMaxSatisfied = classifier("max").classify(nBean.getMaxValue(), ALPHA);
        if (!isMaxSatisfied) return null;

        boolean isMinSatisfied = classifier("min").classify(nBean.getMinValue(), ALPHA);
        if (!isMinSatisfied) return null;

        boolean isInitSatisfied = classifier("init").classify(nBean.getInitialValue(), ALPHA);
        if (!isInitSatisfied) return null;

        boolean isFinalSatisfied = classifier("final").classify(nBean.getFinalValue(), ALPHA);
        if (!isFinalSatisfied) return null;

        // Returns the stored bean nearest in its four values, so the count and id lookups find its
        // category.
        KStickBean<?> nearest = null;
        // Distance is the sum of the four absolute differences. Against a stored bean with max 12,
        // min 4, init 7 and final 11, a bean with 10, 5, 7 and 9 scores 2+1+0+2=5. With strict <,
        // a tie keeps the bean met first in key-set order. If stockId is empty, null is returned
        // and the bean opens a new category.
        double nearestDistance = Double.MAX_VALUE;
        for (Object stored : getLocalMap("stockId").keySet()) {
            KStickBean<?> lb = (KStickBean<?>) stored;
            double distance = Math.abs(lb.getMaxValue() - nBean.getMaxValue()) + Math.abs(lb.getMinValue() - nBean.getMinValue())
                    + Math.abs(lb.getInitialValue() - nBean.getInitialValue()) + Math.abs(lb.getFinalValue() - nBean.getFinalValue());
            if (distance < nearestDistance) {
                nearest = lb;
                nearestDistance = distance;
            }
        }
        return nearest;

    }

    /**
     * Reads the count, adds one and writes it back, treating a missing count as 0. Returns the
     * representative's category, or 0 if stockId has no entry for it.
     */
    private int increaseBeanCount(KStickBean<?> bean, DistributedConcurrentHashMap<LearningBean, Integer> stockCounts,
            DistributedConcurrentHashMap<LearningBean, Integer> stockId) {
        int rcount = stockCounts.get(bean) == null ? 0 : stockCounts.get(bean);
        int num = ++rcount;
        stockCounts.put(bean, num);
        return stockId.get(bean) == null ? 0 : stockId.get(bean);
    }

    /**
     * Makes the bean the representative of a fresh category from ppSeq, with a count of 1.
     */
    private int addStockRegardless(KStickBean<?> bean, DistributedConcurrentHashMap<LearningBean, Integer> mapCount,
            DistributedConcurrentHashMap<LearningBean, Integer> mapId) {
        int count = 1;
        int seq = ppSeq();

        mapId.put(bean, seq);
        mapCount.put(bean, count);

        return seq;
    }

}
