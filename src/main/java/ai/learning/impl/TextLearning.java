/*
 * Learns text by cutting it down in stages: a paragraph is split into sentences, each sentence
 * into parts, and each part into fragment keys with a factor, and every key is learned through the
 * inherited rembPureNode. A separate path takes a ready map of fragments to factors and feeds them
 * in groups to mappers run in a CombineContainer, gathering the ids they fill in. The split
 * helpers all use the same granularity, 13. doLearn joins the input beans into one paragraph and
 * starts the first path; the other interface hooks return null, and learn returns 0.
 */
package ai.learning.impl;

import ai.dao.learning.LearningDao;
import ai.exception.FieldException;
import ai.exception.SizeException;
import ai.keywords.KeywordsUtil;
import ai.learning.ILearner;
import ai.learning.LearningBean;
import ai.learning.bean.WordsBean;
import ai.learning.seq.SequenceBeanLearning;
import ai.seq.mr.container.CombineContainer;
import ai.seq.mr.mapper.LearnListMapper;
import ai.seq.mr.shuffler.StringShuffler;
import ai.utils.joins.BracketUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TextLearning extends SequenceBeanLearning<WordsBean> implements ILearner {

    /**
     * The granularity passed to every phrase, sentence and part split, and the highest keyword
     * extraction level in preLearn.
     */
    protected static final int NUM_GRANULARITY = 13;
    /**
     * The number of fragments per mapper group in learnSentce(Map); at 1, each group holds a
     * single fragment.
     */
    protected static final int CONCURRENCY_LEVEL = 1;

    /**
     * Both DAOs are created once, when the class loads, and are shared by all instances.
     */
    protected static LearningDao ldObject = null;
    protected static LearningDao ldLink = null;

    static {
        ldObject = new LearningDao();
        ldLink = new LearningDao();
    }


    public Map<String, Double> preLearn(List<LearningBean<WordsBean>> lb,
                                        int window) {
        WordsBean ab = new WordsBean("abc");
        Map<String, Double> result = null;
        try {
            KeywordsUtil kdo = new KeywordsUtil();
            // Extraction runs only when getCount reports no keywords, once for each level from 1
            // to 13. Any failure is printed and swallowed, and the method returns null either way.
            if (kdo.getCount() <= 0) {
                for (int i = 1; i <= NUM_GRANULARITY; i++) {
                    kdo.extractKeywords(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public Map<String, Integer> doLearn(List<LearningBean<WordsBean>> lb,
                                        int window, int[] weight) {
        Map<String, Integer> result = null;

        try {

            // Joins the beans' string forms with single spaces, so beans printing as a, b and c
            // give "a b c". An empty list throws at get(0), and the catch below prints that error
            // as it does any learning failure.
            String learnwhat = String.valueOf(lb.get(0));
            for (int i = 1; i < lb.size(); i++) {
                learnwhat += " " + lb.get(i);

            }
            learnParagraph(learnwhat);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public Map<String, Double> postLearn() {
        Map<String, Double> result = null;
        return result;
    }

    public int learn(String text) {
        int result = 0;

        return result;
    }

    public List<Long> learnParagraph(String learnwhat)
            throws SizeException, SQLException, FieldException {
        List<Long> result = new ArrayList<Long>();
        IdentityHashMap<Long, Double> myRepMap = new IdentityHashMap<Long, Double>();

        // Passing a List selects the learnSentce overload that learns each sentence in turn and
        // returns one id per sentence.
        List<String> oldSentenceList = StringShuffler.splitPhrase(learnwhat,
                NUM_GRANULARITY);

        List<String> sentenceList = new ArrayList<String>();
        for (String sentence : oldSentenceList) {
            sentenceList.add(sentence);
        }

        result = learnSentce(sentenceList);

        return result;
    }

    public List<Long> learnSentce(Map<String, Double> fragMap)
            throws SizeException, SQLException, FieldException {
        List<Long> result = new ArrayList<Long>();
        List<String> stcPartlist = new ArrayList<String>();

        List<Double> stcPartfactor = new ArrayList<Double>();

        // Copies keys and factors into two parallel lists in the map's iteration order, so index i
        // of one matches index i of the other; that order decides group membership and the order
        // of the returned ids.
        for (
                Iterator<Map.Entry<String, Double>> iter = fragMap.entrySet()
                        .iterator();
                iter.hasNext(); ) {
            Map.Entry<String, Double> entry = iter.next();
            String key = entry.getKey();
            Double factor = entry.getValue();
            stcPartlist.add(key);
            stcPartfactor.add(factor);
        }

        // With the level at 1 and 3 fragments, groups is 3: slots 0 to 2 hold one fragment each,
        // and the extra slot 3 holds the empty subList(3, 3).
        int groups = stcPartlist.size() / CONCURRENCY_LEVEL;
        // Java cannot create an array of a parameterized type directly, hence the raw List array.
        List<String>[] groupedList = new List[groups + 1];

        for (int i = 0; i < groups; i++) {
            groupedList[i] = stcPartlist.subList(i * CONCURRENCY_LEVEL, (i + 1)
                    * CONCURRENCY_LEVEL);
        }

        // The remainder slot takes whatever the full groups left; with a level of 2 and 5
        // fragments it is subList(4, 5). When the count divides evenly it is empty, and its pass
        // registers no mapper.
        groupedList[groups] = stcPartlist.subList(groups * CONCURRENCY_LEVEL,
                stcPartlist.size());

        // Groups run one after another, each in its own container, so ids from group k come before
        // those of group k+1.
        for (int k = 0; k <= groups; k++) {

            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("nums", groupedList[k].size() + "");
            List<List<Long>> idLists = new ArrayList<List<Long>>();

            try (CombineContainer container = new CombineContainer()) {
                for (int kk = 0; kk < groupedList[k].size(); kk++) {
                    LearnListMapper<WordsBean> mapper = new LearnListMapper<WordsBean>();

                    List<Long> tmpIdList = new ArrayList<Long>();
                    parameters = new HashMap<String, Object>();
                    String frag = groupedList[k].get(kk);
                    WordsBean wb = new WordsBean(frag);
                    parameters.put("frag", wb.stringToList(frag));
                    // k * CONCURRENCY_LEVEL + kk is the fragment's position in the full key list,
                    // which picks its matching factor; the factor is passed as a string.
                    parameters.put("factor", stcPartfactor.get(k * CONCURRENCY_LEVEL + kk) + "");
                    // The mapper receives this empty list to fill, and the same list is kept in
                    // idLists so it can be read after run.
                    parameters.put("idlist", tmpIdList);
                    parameters.put("clazz", this);
                    mapper.setParameters(parameters);
                    container.registerMapper(mapper);
                    idLists.add(tmpIdList);
                }

                container.run();
                container.close();
                // The mappers have filled their id lists only now; they join in fragment order.
                for (List<Long> ids : idLists) {
                    result.addAll(ids);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure in any group is printed and rethrown wrapped in an SQLException, which
                // skips the later groups; ids already gathered are not returned.
                throw new SQLException(e);
            }

        }

        return result;
    }

    public List<Long> learnSentce(List<String> objList)
            throws SizeException, SQLException, FieldException {
        List<Long> result = new ArrayList<Long>();
        // Gives one value per sentence, in input order, so an empty list returns an empty result.
        for (String sentence : objList) {
            System.out.println("[222]--------" + sentence + "--------[222]");
            result.add(learnSentce(sentence));
        }
        return result;
    }

    public long learnSentce(
            String sentence)
            throws SizeException, SQLException, FieldException {
        // Stays 0 when the sentence yields no parts or no keys.
        long result = 0;

        StringShuffler ssf = new StringShuffler();
        List<String> sentcePartList = ssf.splitSentce(sentence,
                NUM_GRANULARITY); // 13
        for (String sentcePart : sentcePartList) {
            System.out.println("[333]---sentcePart-----"
                    + sentcePart + "--------[333]");
            // Called with granularity 13 and factor 1.0, it returns a map that pairs each fragment
            // key of the part with its factor.
            Map<String, Double> myPartRepMap = ssf.splitSentcePart(sentcePart,
                    NUM_GRANULARITY, 1.0); // 13
            for (
                    Iterator<Map.Entry<String, Double>> iter = myPartRepMap.entrySet()
                            .iterator();
                    iter.hasNext(); ) {
                Map.Entry<String, Double> entry = iter.next();
                String key = entry.getKey();
                Double cmbFactor = entry.getValue();
                System.out.println("[444]---keyList--------"
                        + key + "--------[444]");
                WordsBean wb = new WordsBean(key);
                List<LearningBean<WordsBean>> keyList = wb.stringToList(key);
                // Each call replaces result, so the value returned for the sentence comes from the
                // last key learned, in the map's iteration order.
                result = rembPureNode(keyList, cmbFactor);
            }
            System.out.println("[555]---Splited Num-----"
                    + myPartRepMap.size() + "--------[555]");
        }
        return result;
    }

    public Map<String, Double> shuffleSentce(
            String sentence) throws SizeException, SQLException,
            FieldException {

        // An IdentityHashMap compares keys by reference, so two equal fragment strings that are
        // distinct objects both survive putAll, where a HashMap would keep only the later factor.
        Map<String, Double> result = new IdentityHashMap<String, Double>();

        StringShuffler ssf = new StringShuffler();
        List<String> sentcePartList = ssf.splitSentce(sentence,
                NUM_GRANULARITY); // 13
        for (String sentcePart : sentcePartList) {

            Map<String, Double> myPartRepMap = ssf.splitSentcePart(sentcePart,
                    NUM_GRANULARITY, 1.0); // 13

            result.putAll(myPartRepMap);
        }

        return result;

    }

    @Override
    public double[] analysis(List<LearningBean<WordsBean>> lbList, int window, int numIndicators) {
        double[] result = null;


        return result;
    }

    static public void main(String[] args) {

        StringShuffler sd = new StringShuffler();

        String[] myStr1 = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
                "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
                "X", "Y", "Z"};//A-Z

        String myStr2 = "(1(2()3))";
        // Splits only between a bracket and a digit 1 to 9, so "(1(2()3))" becomes "(", "1", "(",
        // "2", "()", "3", "))", and the loop prints 1, 2 and 3.
        String[] tmpStr1 = myStr2
                .split("(?<=[\\(\\)])(?=[1-9])|(?<=[1-9])(?=[\\(\\)])");
        for (int i = 0; i < tmpStr1.length; i++) {
            if (tmpStr1[i].matches("\\d+")) {
                System.out.println(tmpStr1[i]);
            }

        }

        // Concatenating the array prints its type and identity hash, not its letters; the next
        // print shows the contents through Arrays.asList.
        System.out.println("[111]--------" + myStr1);

        System.out
                .println("[222]--------" + Arrays.asList(myStr1));

        // Java 查找List中是否存在
        List<String> l1 = Arrays.asList(myStr1);
        List<String> l2 = Arrays.asList(myStr1);
        List<String> l3 = Arrays.asList(myStr1);
        // l1 and l2 wrap the same array, and List equality and hashCode go by elements, so
        // containsKey finds l2 and prints yes; containsAll on l3 is likewise true.
        Map<List, Double> m1 = new HashMap<List, Double>();
        m1.put(l1, 1.0);
        if (m1.containsKey(l2)) {
            System.out.println("[MAP]---yes---");
        } else {
            System.out.println("[MAP]---no---");
        }

        if (l3.containsAll(l2)) {
            System.out.println("[LIST]---yes---");
        } else {
            System.out.println("[LIST]---no---");
        }

        // For sizes 1 to 10, builds beans from the first i letters, shuffles them with myShuffling
        // and argument 5, and prints each shuffled string followed by its tillering split.
        for (int i = 1; i < 11; i++) {
            String[] myStr = new String[i];
            WordsBean[] beans = new WordsBean[i];

            for (int j = 0; j < i; j++) {
                myStr[j] = myStr1[j];
                beans[j] = new WordsBean(myStr[j]);
            }

            List<String> myStrList = sd.myShuffling(Arrays.asList(beans), 5);
            for (int k = 0; k < myStrList.size(); k++) {

                System.out.println(myStrList.get(k));

                System.out.println("--------" + myStrList.size()
                        + "------------");
                List<String> myStr2List = tillering(myStrList
                        .get(k));

                for (int kk = 0; kk < myStr2List.size(); kk++) {
                    System.out.println(myStr2List.get(kk));

                }
                System.out.println("--------" + myStr2List.size()
                        + "------------");
            }
        }

        // Prints each child that BracketUtil.splitChildren returns for a nested bracket string.
        List<String> myStr2List = BracketUtil.splitChildren("((B((C()D))))");

        for (int kk = 0; kk < myStr2List.size(); kk++) {
            System.out.println(myStr2List.get(kk));

        }

    }


}
