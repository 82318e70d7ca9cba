/*
 * Learns and applies per-indicator weight curves for keyword status strings. preLearn shuffles
 * beans over a window into the window's keyword store. doLearn looks up the window's keywords and
 * accumulates, in the inherited eigenMap, how often each indicator weight occurred with each
 * keyword key. postLearn reduces each key's per-indicator counts to a count-weighted mean and
 * distributes it into a CurveWeightGraph. doLearn must therefore run before postLearn. analysis
 * reads the stored curve map and averages the collected weights of the current window's keywords,
 * weighted by their counts.
 */
package ai.learning.impl;

import ai.eigens.CurveWeightGraph;
import ai.keywords.KeywordsUtil;
import ai.learning.LearningBean;
import ai.learning.bean.SlopeBean;
import ai.learning.impl.seq.CurveLearning;
import ai.seq.mr.shuffler.PulseShuffler;
import ai.utils.eigens.MapGraph;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key Data Structure: Map<String, List<TreeMap<int, int>>>
 * 
 * <Key>---the space separated string representation of indicator status
 * 
 * <List>--- the list size equals the number of indicators, the index of list is
 * the index of indicator
 * 
 * <TreeMap>--- each treemap maintained by the index of list, ie. a
 * Map<IndicatorCode, IndicatorCount> of that Indicator, TreeMap make sure the
 * IndicatorCode is ascendant
 * 
 * in result, all keyword_count_status for the same indicator status will be
 * first put into a List<TreeMap<Integer, Integer>>, but at the end of
 * postLearn(), it is converted to simularity0, simularity1 ......
 * simularity(N-1) with N = number of indicators
 */
public class SlopeLearning extends CurveLearning<SlopeBean> {

    /**
     * _DEBUG_1 is forced on below while _DEBUG_2 stays false, so the large map dumps in doLearn
     * and postLearn do not print.
     */
    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;

    static {
        _DEBUG_1 = true;
    }

    /**
     * Passed as the last argument to collectWeights in analysis.
     */
    private static final int _PROMPT_SLOPE_SHIFT = 1;

    public SlopeLearning() {
    }

    /**
     * Returns the window's whole keyword map after the merge, not only the keywords of this batch.
     */
    public Map<String, Double> preLearn(List<LearningBean<SlopeBean>> lbList, int window) {
        PulseShuffler<SlopeBean> ps = new PulseShuffler<SlopeBean>();
        Map<String, Double> tmpResult = ps.shuffleSentce(lbList, window);
        // merge the shuffled keywords into the keyword map of this window
        KeywordsUtil.mergeKeywords(window, tmpResult);
        return KeywordsUtil.getKeywords(window);
    }

    /**
     * Returns a map with a frequency for each looked up keyword
     */
    public Map<String, Integer> doLearn(List<LearningBean<SlopeBean>> lbList, int window, int weight[]) {
        KeywordsUtil<SlopeBean> ku = new KeywordsUtil<SlopeBean>();

        // The lookup result carries two channels: "STR" holds the structure string and "KEY" holds
        // keyword counts.
        Map<String, Object> seekResults = ku.lookupKeywords(lbList, window);
        // one channel with structure as the key
        String SimularStructure = (String) seekResults.get("STR");

        // one channel with freqmap of keys
        Map<String, Integer> eigens = (Map<String, Integer>) seekResults.get("KEY");

        if (_DEBUG_1)
            System.out.println("In doLearn() : " + SimularStructure);
        if (_DEBUG_2)
            printKeywords("Looked Up Keywords", eigens);

        Iterator<Entry<String, Integer>> iter = eigens.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, Integer> entry = iter.next();
            String key = entry.getKey();
            int keyCount = entry.getValue();

            // For a known key, each indicator k adds keyCount to the bucket for weight[k].
            // Example: key "1 0 2" seen first with weights {3,5} and count 2, then with {3,4} and
            // count 1, ends with index 0 = {3:3} and index 1 = {5:2, 4:1}.
            if (eigenMap.containsKey(key)) {
                List<TreeMap<Integer, Integer>> matrixList = eigenMap.get(key);
                for (int k = 0; k < matrixList.size(); k++) {
                    // Reads the same map as matrixList.get(k); the loop runs over the list created
                    // for the key's first sighting, so weight needs at least that many entries.
                    TreeMap<Integer, Integer> matrix = eigenMap.get(key).get(k);
                    if (matrix.containsKey(weight[k])) {
                        int value = matrix.get(weight[k]).intValue();
                        value += keyCount;
                        matrix.put(weight[k], value);
                    } else {
                        matrix.put(weight[k], keyCount);
                    }
                }
            } else {
                List<TreeMap<Integer, Integer>> matrixList = new ArrayList<TreeMap<Integer, Integer>>();
                // A new key gets one TreeMap per entry of weight, which fixes the list length for
                // that key.
                for (int k = 0; k < weight.length; k++) {
                    TreeMap<Integer, Integer> matrix = new TreeMap<Integer, Integer>();
                    matrix.put(weight[k], keyCount);
                    matrixList.add(matrix);
                }
                eigenMap.put(key, matrixList);
            }
        }
        // Returns this call's lookup counts, not the accumulated eigenMap.
        return eigens;
    }

    public Map<String, Double> postLearn(List<LearningBean<SlopeBean>> lbList) {
        // Stays null; postLearn returns nothing, and its effect is on the weight graph.
        Map<String, Double> result = null;

        CurveWeightGraph wg = new CurveWeightGraph(MapGraph.MAP_FILE_CURVE);
        if (_DEBUG_2)
            printMap("Whole Eigen Map", eigenMap);

        Iterator<Entry<String, List<TreeMap<Integer, Integer>>>> iter = eigenMap.entrySet().iterator();
        while(iter.hasNext()) {
            Entry<String, List<TreeMap<Integer, Integer>>> entry = iter.next();
            String key = entry.getKey();
            // The key must be space-separated integers, since str2array parses each token.
            int[] eigens = str2array(key);

            List<TreeMap<Integer, Integer>> matrixList = entry.getValue();

            double[] simularity = new double[matrixList.size()];
            int[] sumCount = new int[matrixList.size()];

            // Each indicator's value is the count-weighted mean of its weights. Example: {3:3,
            // 5:1} gives (9+5)/4 = 3.5.
            for (int k = 0; k < matrixList.size(); k++) {
                TreeMap<Integer, Integer> matrix = entry.getValue().get(k);
                Iterator<Entry<Integer, Integer>> m_iter = matrix.entrySet().iterator();
                while (m_iter.hasNext()) {
                    Entry<Integer, Integer> m_entry = m_iter.next();
                    int weight = m_entry.getKey();
                    int count = m_entry.getValue();
                    sumCount[k] += count;
                    simularity[k] += 1.0 * weight * count;
                }
                simularity[k] /= sumCount[k];
            }
            if (_DEBUG_1)
                printSimularity(key, simularity);
            // The count passed along is the total for indicator 0 only.
            wg.distributeWeight(eigens, simularity, sumCount[0]);
        }

        // Runs once, after every key has been distributed, handing the graph's own map back to
        // setMap.
        wg.setMap(wg.getMap());

        return result;
    }

    /**
     * With no stored curve map, or no keyword with stored weights, returns numIndicators zeros.
     * Otherwise it returns the count-weighted mean of the stored weights. Example: weights 1.0 and
     * 3.0 with counts 1 and 3 give (1+9)/4 = 2.5.
     */
    @Override
    public double[] analysis(List<LearningBean<SlopeBean>> lbList, int window, int numIndicators) {
        double[] result = new double[numIndicators];

        CurveWeightGraph wg = new CurveWeightGraph(MapGraph.MAP_FILE_CURVE);
        Map<String, Double[]> map = wg.getMap();
        if (map == null || map.size() == 0) {
            for (int i = 0; i < result.length; i++) {
                result[i] = 0;
            }
            return result;
        }

        int totalCount = 0;
        Map<String, Integer> eigens = null;
        KeywordsUtil<SlopeBean> ku = new KeywordsUtil<SlopeBean>();

        Map<String, Object> seekResults = ku.lookupKeywords(lbList, window);

        // one channel with structure as the key
        String SimularStructure = (String) seekResults.get("STR");
        // one channel with freqmap of keys
        eigens = (Map<String, Integer>) seekResults.get("KEY");

        if (_DEBUG_1) {
            System.out.println("In analysis() : " + SimularStructure);
            printKeywords("Looked Up Keywords", eigens);
        }

        Iterator<Entry<String, Integer>> iter = eigens.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, Integer> entry = iter.next();
            String key = entry.getKey();
            int keyCount = entry.getValue();
            // Each keyword adds its weights times its count; a keyword with no collected weights
            // is skipped and its count left out of the total. The weights array needs at least
            // numIndicators entries.
            int[] a_eigens = str2array(key);
            double[] weights = wg.collectWeights(a_eigens, map, _PROMPT_SLOPE_SHIFT);
            if (weights == null) {
                continue;
            }
            for (int k = 0; k < result.length; k++)
                result[k] += weights[k] * keyCount;
            totalCount += keyCount;
        }
        // When no keyword had weights, the zeros stay, as with no stored curve map.
        for (int k = 0; k < result.length && totalCount > 0; k++) {
            result[k] /= totalCount;
        }

        return result;
    }

    /**
     * Splits on single spaces, so "1 0 2" becomes {1, 0, 2}; a double space yields an empty token
     * that Integer.valueOf rejects.
     */
    private static int[] str2array(String key) {
        String tmpStrs[] = key.split(" ");
        int[] eigens = new int[tmpStrs.length];
        for (int k = 0; k < eigens.length; k++)
            eigens[k] = Integer.valueOf(tmpStrs[k]).intValue();
        return eigens;
    }

    /**
     * Recursive dump. A ConcurrentHashMap is printed as keyword to list, and each TreeMap in the
     * list is printed as weight and count. Entries of any other map type print nothing beyond the
     * header and footer lines.
     */
    private void printMap(String title, Map map) {
        System.out.println("-----------Map StarT---[" + title + " with Size: " + map.size() + "]--------- ");

        Iterator<Entry> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Entry entry = iter.next();
            if (map instanceof ConcurrentHashMap) {
                Entry<String, List<TreeMap<Integer, Integer>>> eEntry = (Entry<String, List<TreeMap<Integer, Integer>>>) entry;
                String key = eEntry.getKey();
                System.out.println("Keywords : " + key);

                List<TreeMap<Integer, Integer>> value = eEntry.getValue();
                for (TreeMap<Integer, Integer> tmap : value) {
                    printMap("Sub TreeMap", tmap);
                }
            } else if (map instanceof TreeMap) {
                Entry<Integer, Integer> tEntry = (Entry<Integer, Integer>) entry;
                Integer key = tEntry.getKey();
                Integer value = tEntry.getValue();
                System.out.println("Indicator PPG : " + key + " with Count : " + value);
            }
        }

        System.out.println("-----------Map  StoP---[" + title + " with Size: " + map.size() + "]---------\n");
    }

    /**
     * Needs a non-empty array: the last value is printed on its own so the line has no trailing
     * comma.
     */
    private void printSimularity(String key, double simularity[]) {
        System.out.println("-----------Simularity StarT---[" + " with Size: " + simularity.length + "]--------- ");
        DecimalFormat df = new DecimalFormat("#####0.00");
        System.out.print("Keywords : " + key + " -----Simularity : ");
        for (int k = 0; k < simularity.length - 1; k++)
            System.out.print(df.format(simularity[k]) + ",");
        System.out.println(df.format(simularity[simularity.length - 1]));
        System.out.println("-----------Simularity  StoP---[" + " with Size: " + simularity.length + "]---------\n");
    }

    private void printKeywords(String title, Map map) {
        System.out.println("-----------Map StarT---[" + title + " with Size: " + map.size() + "]--------- ");
        // The raw map is treated as String to Integer; other entry types would fail in the loop.
        Map<String, Integer> eigens = map;
        Iterator<Entry<String, Integer>> iter = eigens.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, Integer> entry = iter.next();
            String key = entry.getKey();
            Integer value = entry.getValue();
            System.out.println("Keywords : " + key + " with Count : " + value);
        }
        System.out.println("-----------Map  StoP---[" + title + " with Size: " + map.size() + "]---------\n");
    }
}
