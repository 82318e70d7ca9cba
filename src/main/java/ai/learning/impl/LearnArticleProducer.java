/*
 * Turns a batch of sentences with placeholder substitutions into pairs of plain text and XML
 * structure encoding. The LocalTreeFinder scores candidate structures over the placeholders. A
 * structure is kept when its score, scaled by StructureUtil.getSubstitutedPerm, exceeds 0.0382.
 * For each kept structure, the sentence is cut into a sliding window of literal and placeholder
 * pieces, and the shortest contiguous run covering the structure's nodes becomes the text.
 * _APPROACH_UID picks between a per-sentence weighted path and a whole-article tree-exploration
 * path, and also decides how placeholders get node ids. Per-size probability statistics and named
 * counters build up across calls and are printed by cleanup.
 */
package ai.learning.impl;

import ai.dao.asynchron.StructProbEntry;
import ai.dao.asynchron.WordStructProbEntry;
import ai.index.DictZindex;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;
import ai.learning.AiGlobalLrn;
import ai.learning.text.SubstitutionString;
import ai.mr.pipeline.ConnectedProducerConsumerPipeline;
import ai.simulate.localtree.LocalTreeFinder;
import ai.utils.DefaultSubstitutionStringConverter;
import ai.utils.LinkedTree;
import ai.utils.NodeConverter;
import ai.utils.StringUtils;
import ai.utils.TreeXmlUtil;
import ai.utils.joins.StructureUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * A producer that learns pairs of plain-text expressions and their structure encodings
 * from substituted strings.
 */
public class LearnArticleProducer extends ConnectedProducerConsumerPipeline<ArrayList<SubstitutionString>, Pair<String, String>> {
  /**
   * Set from AiGlobalLrn._DEBUG_LEVEL in the static block below. A level turns on its own flag and
   * every lower one, so level 3 enables _DEBUG_1 to _DEBUG_3.
   */
  private static boolean _DEBUG_1 = false;
  private static boolean _DEBUG_2 = false;
  private static boolean _DEBUG_3 = false;
  private static boolean _DEBUG_4 = false;
  private static boolean _DEBUG_5 = false;
  private static int _DEBUG_COUNT = 0;
  private static int _DEBUG_SAMPLE = 1024;
  
  static {
    if (AiGlobalLrn._DEBUG_LEVEL >= 5) {
      _DEBUG_5 = true;
    }
    
    if (AiGlobalLrn._DEBUG_LEVEL >= 4) {
      _DEBUG_4 = true;
    }
    
    if (AiGlobalLrn._DEBUG_LEVEL >= 3) {
      _DEBUG_3 = true;
    }
    
    if (AiGlobalLrn._DEBUG_LEVEL >= 2) {
      _DEBUG_2 = true;
    }
    
    if (AiGlobalLrn._DEBUG_LEVEL >= 1) {
      _DEBUG_1 = true;
    }
  }
  
  /**
   * One piece of a sentence: its text plus the node ids it stands for. An empty id set marks
   * literal text between placeholders, and a non-empty set marks a placeholder that the window
   * matchers test against a structure's nodes.
   */
  private static class PlainTextSlidingWindowElement {
    private Collection<Integer> nids;
    private String content;
    
    public PlainTextSlidingWindowElement(int nid, String content) {
      nids = new HashSet<Integer>();
      nids.add(nid);
      this.content = content;
    }
    
    /**
     * Keeps the given collection itself rather than a copy, so later changes to it are seen by
     * this element, its equals and its hashCode.
     */
    public PlainTextSlidingWindowElement(Collection<Integer> nid, String content) {
      nids = nid;
      this.content = content;
    }
    
    public Collection<Integer> getNid() {
      return nids;
    }
    
    public String getContent() {
      return content;
    }
    
    /**
     * Hashes the same two fields that equals compares, so equal elements land in the same bucket.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((content == null) ? 0 : content.hashCode());
      result = prime * result + ((nids == null) ? 0 : nids.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      PlainTextSlidingWindowElement other = (PlainTextSlidingWindowElement) obj;
      if (content == null) {
        if (other.content != null) {
          return false;
        }
      } else if (!content.equals(other.content)) {
        return false;
      }
      if (nids == null) {
        if (other.nids != null) {
          return false;
        }
      } else if (!nids.equals(other.nids)) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      return String.format("(%s, %s)", nids, content);
    }
  }
  
  /**
   * Starts at 1 and is never reassigned here, so produce takes its first branch. Values 1 and 3
   * also make generateSlide look up node ids through the dictionary index, while 2 and 4 use the
   * substitution id directly.
   */
  private int _APPROACH_UID = 1;
  
  private LocalTreeFinder<SubstitutionString> finder;
  /**
   * Keyed by node-set size 1 to 13 and filled with raw conditional probabilities in produce. Sizes
   * outside that range are not recorded.
   */
  private Map<Integer, DescriptiveStatistics> probStat;
  /**
   * Named counters shared by every produce call of this instance and printed by cleanup.
   */
  private ConcurrentMap<String, AtomicInteger> statistics;

  /**
   * Used by generateSlide under approaches 1 and 3 to turn a substitution id into the node ids it
   * maps to.
   */
  private DictZindex lookup = new DictZindex();
  
  public LearnArticleProducer(LocalTreeFinder<SubstitutionString> treeFinder, int limit) {
    super(limit);
    this.finder = treeFinder;
    probStat = new HashMap<Integer, DescriptiveStatistics>();
    // Creates one accumulator for each size from 1 through 13, the only sizes produce records.
    for (int i = 1; i < 14; i++) {
      probStat.put(i, new DescriptiveStatistics());
    }
    statistics = new ConcurrentHashMap<String, AtomicInteger>();
  }
  
  public void init() {}
  
  /**
   * Prints each statistic multiplied by the same getSubstitutedPerm factor used for the threshold,
   * so the figures compare directly with 0.0382. Holding the class lock keeps the printed blocks
   * of several producers from interleaving.
   */
  public void cleanup() {
    synchronized (LearnArticleProducer.class) {
      System.out.println("-------------------" + finder + "------------------------");
      String template = "[STATISC] Article Stat %s: %d";
      for (Map.Entry<String, AtomicInteger> e : statistics.entrySet()) {
        System.out.println(String.format(template, e.getKey(), e.getValue().get()));
      }
      
      for (Map.Entry<Integer, DescriptiveStatistics> probStat : this.probStat.entrySet()) {
        long norm = StructureUtil.getSubstitutedPerm(probStat.getKey());
        System.out.println("[STATISC] Node Count: " + probStat.getKey());
        System.out.println("        - Mean Prob Norm: " + probStat.getValue().getMean() * norm);
        System.out.println("        - Median Prob Norm: " + probStat.getValue().getPercentile(50) * norm);
        System.out.println("        - 25 Percentile Prob Norm: " + probStat.getValue().getPercentile(25) * norm);
        System.out.println("        - 75 Percentile Prob Norm: " + probStat.getValue().getPercentile(75) * norm);
        System.out.println("        - Min Prob Norm: " + probStat.getValue().getMin() * norm);
        System.out.println("        - Max Prob Norm: " + probStat.getValue().getMax() * norm);
      }
      System.out.println();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Collection<Pair<String, String>> produce(ArrayList<SubstitutionString> item) throws Exception {
    List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
    
    if (_APPROACH_UID == 3 || _APPROACH_UID == 2 || _APPROACH_UID == 1) {
      List<SubstitutionString> mirror = new ArrayList<SubstitutionString>();
      List<Double> weights = new ArrayList<Double>();
      int current = 0;
      // Sentences with the same UID string collapse into one key, weighted by how often that
      // string occurred.
      Map<? extends SubstitutionString, Double> uumap = filterDuplicated(item);
      // mirror and weights are filled in the same order, so index i of each refers to the same
      // sentence.
      for (SubstitutionString sbs : uumap.keySet()) {
        mirror.add(current, sbs);
        weights.add(current++, uumap.get(sbs));
      }
      // Every element is later cast to WordStructProbEntry and read at the same index as mirror.
      List<StructProbEntry> results = (List<StructProbEntry>) finder.findTrees(mirror, weights);

      //Note that the mirror and the result from the finder will be parallel
      if (_DEBUG_4) {
        System.out.println("[DEBUG-4] item@LearnArticleProducer: " + item);
      }
      for (int i = 0; i < mirror.size(); i++) {
        WordStructProbEntry entry = (WordStructProbEntry) results.get(i);

        // Skips entries that give no usable structure: no kid, a NaN or zero probability, or no
        // nodes to locate in the text.
        if (entry.getKid() == -1 || //
            Double.isNaN(entry.getConditionalProb()) || //
            entry.getNodeSet().isEmpty() || //
            entry.getConditionalProb() == 0.0) {
          continue;
        }

        SubstitutionString sbs = mirror.get(i);
        String encoding = entry.getEncoding();
        List<Integer> nodeSet = entry.getNodeSet();
        double weight = entry.getConditionalProb();

        // Records the probability before the threshold, so the statistics cover rejected
        // candidates too.
        if (probStat.containsKey(nodeSet.size())) {
          probStat.get(nodeSet.size()).addValue(weight);
        }

        // Example: a probability of 0.01 with a factor of 6 gives 0.06 and passes, while the same
        // probability with a factor of 2 gives 0.02 and fails.
        if (weight * StructureUtil.getSubstitutedPerm(nodeSet.size()) > 0.0382) {
          if (_DEBUG_5) {
            System.out.println("[DEBUG-5] 10.1 -- Original Str: " + sbs);
            System.out.println("[DEBUG-5] 10.2 -- Words: " + entry.getWords());
          }
          // The window is built from this one sentence only, so the text found can't cross into
          // another sentence.
          List<PlainTextSlidingWindowElement> slider = generateSlide(sbs);
          
          if (_DEBUG_5) {
            System.out.println("[DEBUG-5] 10.3 -- Slider: " + slider);
            System.out.println("[DEBUG-5] 10.4 -- nodeSet: " + nodeSet);
          }
          // Returns null when no contiguous run of the sentence holds placeholders for all the
          // nodes, and then the entry yields nothing.
          String plainText = getPlainText(slider, nodeSet);
          
          if (_DEBUG_5) {
            System.out.println("[DEBUG-5] 10.5 -- Plain Text: " + plainText);
            System.out.println("[DEBUG-5] 10.6 -- Encoding: " + encoding);
            incrementStatistics("Structs Passing Threshold", 1);
          }
          if (plainText != null) {
            plainText = plainText.trim();
            if (_DEBUG_1) {
              System.out.println("[DEBUG-1] Structs Passing Threshold: (" + plainText + ")");
            }
            // Pairs the trimmed text with the parsed encoding rendered as XML under a root named
            // struct.
            result.add(new ImmutablePair<String, String>(plainText,//
                TreeXmlUtil.tree2Xml("struct", EncodingTreeUtil.parseStructTree(encoding))));
          }
        }
      }

      return result;
    } else if (_APPROACH_UID == 4) {
      // Whole-article path that explores LinkedTrees instead of scoring each sentence separately.
      result.addAll(produce(item, new DefaultSubstitutionStringConverter()));
    }
    
    return result;
  }

  /**
   * Asks the finder for trees over the whole article and builds one window across all of its
   * sentences, so a match may span sentence boundaries. A HashSet merges identical pairs that come
   * from different trees.
   */
  protected Collection<Pair<String, String>> produce(ArrayList<SubstitutionString> substituted, //
      NodeConverter<SubstitutionString> converter) throws Exception {
    incrementStatistics("Article With Sufficient Substitution Processed", 1);

    Collection<LinkedTree> trees = finder.findTrees(substituted, converter);

    if (_DEBUG_1) {
      System.out.println(String.format("[DEBUG-1] Found: %d trees for %s", //
          trees.size(), StringUtils.abbreviate(substituted.toString(), 240)));
    }

    List<PlainTextSlidingWindowElement> slider = generateSlide(substituted);

    if (_DEBUG_5) {
      StringBuilder sb = new StringBuilder();
      for (SubstitutionString s : substituted) {
        sb.append(s.toFullString());
        sb.append(" ");
      }
      System.out.println("[DEBUG-5] Generated Slider From: " + sb.toString().trim());
      System.out.println("[DEBUG-5] Slider: " + slider.toString());
    }

    Collection<Pair<String, String>> result = new HashSet<Pair<String, String>>();
    for (LinkedTree nt : trees) {
      result.addAll(generateValidCombinations(slider, nt));
    }
    
    return result;
  }
  
  /**
   * Counts occurrences per toUIDString and keeps one sentence for each distinct string. Because
   * uur is overwritten on each match, that sentence is the last one with the string. Example:
   * sentences A, B, A2, where A and A2 share a UID, give {A2 maps to 2.0, B maps to 1.0}. The
   * result is a HashMap, so its order is not the input order, and an empty input gives an empty
   * map.
   */
  private Map<? extends SubstitutionString, Double> filterDuplicated(List<? extends SubstitutionString> sentences) {
    Map<SubstitutionString, Double> result = new HashMap<SubstitutionString, Double>();
    List<String> uidStr = new ArrayList<String>();
    for (int i = 0; i < sentences.size(); i++) {
      String sentence = sentences.get(i).toUIDString();
      uidStr.add(i, sentence);
    }
    
    Map<String, Integer> countsMap = new HashMap<String, Integer>();
    for (String uids : uidStr) {
      if (countsMap.containsKey(uids)) {
        countsMap.put(uids, countsMap.get(uids) + 1);
      } else {
        countsMap.put(uids, 1);
      }
    }
    
    List<String> uniStr = new ArrayList<String>(countsMap.keySet());
    int[] counts = new int[uniStr.size()];
    for (int i = 0; i < counts.length; i++) {
      counts[i] = countsMap.get(uniStr.get(i));
    }
    
    Map<Integer, Integer> uum = new HashMap<Integer, Integer>();
    Map<Integer, Integer> uur = new HashMap<Integer, Integer>();
    for (int i = 0; i < uidStr.size(); i++) {
      String uids = uidStr.get(i);
      for (int j = 0; j < uniStr.size(); j++) {
        String uniq = uniStr.get(j);
        if (uids.equals(uniq)) {
          uum.put(i, j);
          uur.put(j, i);
        }
      }
    }
    
    for (int j= 0; j < uniStr.size(); j++) {
      int i = uur.get(j);
      result.put(sentences.get(i), 1.0 * counts[j]);
    }
    
    if (_DEBUG_1) {
      System.out.println(String.format("[DEBUG-2] Extracted %d samples for %d sentences", result.size(), sentences.size()));
    }
    
    return result;
  }

  /**
   * Walks the tree breadth-first, taking from the head of the queue and appending children at the
   * tail, and tests each subtree against the frequency threshold. A subtree with at most one node
   * is skipped together with its children, because the continue jumps past the enqueue step.
   */
  private Collection<Pair<String, String>> generateValidCombinations(
      List<PlainTextSlidingWindowElement> slider, LinkedTree parentTree) {
    Collection<Pair<String, String>> result = new HashSet<Pair<String, String>>();
    List<LinkedTree> explorationQueue = new ArrayList<LinkedTree>();
    explorationQueue.add(parentTree);
    while (!explorationQueue.isEmpty()) {
      LinkedTree next = explorationQueue.remove(0);
      if (next.getNodes().size() <= 1) { // A single Node
        continue;
      }

      StructEncodingTree encoding = TreeXmlUtil.tree2EncodingStructure(next);
      String lookupStr = encoding.getEncoding();
      if (_DEBUG_5) { 
        System.out.println("[DEBUG-5] next: " + next + " -- lookupStr: " + lookupStr);
      }
      double freq = finder.findFrequency(lookupStr);

      // Normalize the frequency with the number of possible permutations
      int dimension = next.getNodes().size() + 1;
      // The dimension is the node count plus one, so a subtree of 3 nodes is scaled by
      // getSubstitutedPerm(4).
      double adjustmentCofficient = StructureUtil.getSubstitutedPerm(dimension);
      // When the factor is -1 the subtree is not scored, but its children are still queued below.
      if (adjustmentCofficient != -1) {
        double oldFreq = freq;
        freq *= adjustmentCofficient;

        if (_DEBUG_3) {
          System.out.println(String.format(//
              "[DEBUG-3] Normalized %s with dimension %d from %f -> %f", //
              lookupStr,//
              dimension,//
              oldFreq,//
              freq));
        }

        // Same cutoff as the per-sentence path in produce.
        if (freq > 0.0382) {
          incrementStatistics("Structs Passing Threshold", 1);
          String plainText = getPlainText(slider, next);

          if (_DEBUG_3) {
            System.out.println(String.format(//
                "[DEBUG-3] Testing %s against plain-text, found %s", lookupStr, plainText));
          }

          if (plainText != null) {
            plainText = plainText.trim();
            incrementStatistics("Structs Passing Plaintext", 1);
            if (_DEBUG_1) {
              System.out.println("[DEBUG-1] Structs Passing Plaintext: (" + plainText + ")");
            }
            result.add(new ImmutablePair<String, String>(plainText.trim(), //
                TreeXmlUtil.tree2Xml("struct", encoding)));
          }
        }
      }

      explorationQueue.addAll(next.getChilds());
    }

    return result;
  }
  
  /**
   * For each start i, extends the run to the right. Literal pieces are taken without counting, a
   * placeholder sharing no id with nodes abandons this start, and any other placeholder counts
   * once. Success comes as soon as the count equals nodes.size(), so the run always ends on a
   * placeholder. Example: nodes [5,7] and pieces "the ", {5}"cat", " sat on ", {7}"mat", "." give
   * a run from index 0 to 3. After mergeSlides drops the leading "the ", that becomes "cat sat on
   * mat".
   */
  private String getPlainText(List<PlainTextSlidingWindowElement> slider, List<Integer> nodes) {
    List<PlainTextSlidingWindowElement> currentSlide = new ArrayList<PlainTextSlidingWindowElement>();
    for (int i = 0; i < slider.size(); i++) {
      int matched = 0;
      currentSlide.clear();
      if (_DEBUG_5) {
        System.out.println("[DEBUG-5] 10.4.1 -- currentSlide: " + currentSlide);
      }
      for (int j = i; j < slider.size(); j++) {
        PlainTextSlidingWindowElement next = slider.get(j);
        if (next.getNid().size() != 0) { // we need to exclude non-placeholders
          if (Collections.disjoint(nodes, next.getNid())) {
            matched = 0;
            currentSlide.clear();
            break;
          } else {
            matched++;
          }
        }
        
        currentSlide.add(next);
        if (_DEBUG_5) {
          System.out.println("[DEBUG-5] 10.4.2 -- currentSlide: " + currentSlide);
        }

        if (matched == nodes.size()) {
          currentSlide = this.adjustByLanguage(currentSlide);
          if (_DEBUG_5) {
            System.out.println("[DEBUG-5] 10.4.3 -- currentSlide: " + currentSlide);
          }
          return this.mergeSlides(currentSlide);
        }
      }
    }

    return null;
  }

  /**
   * Unlike the list version, a placeholder must have all its ids inside the tree's nodes. Success
   * requires the collected ids to equal that node set exactly, so a placeholder repeated in the
   * run doesn't count twice.
   */
  private String getPlainText(List<PlainTextSlidingWindowElement> slider, LinkedTree tree) {
    // Find, for each start position, a continuous sequence of elements whose placeholders
    // together make up exactly the nodes of the indicated tree

    Set<Integer> nodes = new HashSet<Integer>(tree.getNodes());
    List<PlainTextSlidingWindowElement> currentSlide = new ArrayList<PlainTextSlidingWindowElement>();
    for (int i = 0; i < slider.size(); i++) {
      Set<Integer> checkList = new HashSet<Integer>();
      currentSlide.clear();
      for (int j = i; j < slider.size(); j++) {
        PlainTextSlidingWindowElement next = slider.get(j);
        if (next.getNid().size() != 0) { // we need to exclude non-placeholders
          if (!nodes.containsAll(next.getNid())) {
            checkList.clear();
            currentSlide.clear();
            break;
          } else {
            checkList.addAll(next.getNid());
          }
        }

        currentSlide.add(next);
        if (checkList.equals(nodes)) {
          currentSlide = this.adjustByLanguage(currentSlide);
          return this.mergeSlides(currentSlide);
        }
      }
    }

    return null;
  }
  
  /**
   * Drops literal pieces before the first placeholder, then joins the rest and trims. A run with
   * no placeholder gives an empty string, not null.
   */
  private String mergeSlides(List<PlainTextSlidingWindowElement> slider) {
    StringBuilder sb = new StringBuilder();
    int startIdx = 0;
    for (PlainTextSlidingWindowElement element : slider) {
      if (!element.getNid().isEmpty()) {
        break;
      }
      startIdx++;
    }
    
    for (PlainTextSlidingWindowElement element : slider.subList(startIdx, slider.size())) {
      sb.append(element.getContent());
    }
    return sb.toString().trim();
  }
  
  /**
   * Expects a non-empty list, since the last element is read unconditionally. If any piece is
   * Chinese per StringUtils.isChinese, the same list comes back unchanged. Otherwise a literal
   * space goes after each placeholder whose following piece does not start with a space, so
   * English words are not glued together.
   */
  private List<PlainTextSlidingWindowElement> adjustByLanguage(List<PlainTextSlidingWindowElement> slider) {
    boolean allEnglish = true;
    for (PlainTextSlidingWindowElement p : slider) {
      if (StringUtils.isChinese(p.getContent())) {
        allEnglish = false;
        break;
      }
    }
    
    List<PlainTextSlidingWindowElement> result = new ArrayList<PlainTextSlidingWindowElement>();
    if (allEnglish) {
      for (int i = 0; i < slider.size() - 1; i++) {
        PlainTextSlidingWindowElement current = slider.get(i);
        result.add(current);
        if (current.getNid().size() != 0 && !StringUtils.startWithSpace(slider.get(i + 1).getContent())) {
          result.add(new PlainTextSlidingWindowElement(new HashSet<Integer>(), " "));
        }
      }
      
      result.add(slider.get(slider.size() - 1));
    } else {
      result = slider;
    }
    
    return result;
  }
  
  /**
   * Walks the substitution positions in ascending order and emits the literal gap before each
   * placeholder, then the placeholder itself. Empty gaps are omitted. prev moves one past each
   * position because a placeholder fills a single position. Example: placeholders at 2 and 5 in a
   * string of length 7 give gaps 0 to 2, 3 to 5 and 6 to 7 around them.
   */
  private List<PlainTextSlidingWindowElement> generateSlide(SubstitutionString s) {
    List<PlainTextSlidingWindowElement> slider = new ArrayList<PlainTextSlidingWindowElement>();
    Map<Integer, SubstitutionString> submap = s.getSubstitutionWords();
    SortedMap<Integer, Integer> posMap = new TreeMap<Integer, Integer>(s.getSubsitutionPositions());
    
    int prev = 0;
    for (Map.Entry<Integer, Integer> e : posMap.entrySet()) {
      SubstitutionString prevPart = s.subShingle(prev, e.getKey()); 
      String prevStr = prevPart.toFullString(); 
      if (prevStr != null && prevStr.length() > 0) {
        slider.add(new PlainTextSlidingWindowElement(new HashSet<Integer>(), prevStr));
      }
      
      String currentStr = submap.get(e.getValue()).toFullString();
      if (_APPROACH_UID == 3 || _APPROACH_UID == 1) {
        slider.add(new PlainTextSlidingWindowElement(
            lookup.getNidByDid(e.getValue()), currentStr));
      } else if (_APPROACH_UID == 4 || _APPROACH_UID == 2) {
        slider.add(new PlainTextSlidingWindowElement(e.getValue(), currentStr));
      }

      prev = e.getKey() + 1;
    }
    
    String lastStr = s.subShingle(prev, s.length()).toFullString(); 
    if (lastStr != null && lastStr.length() > 0) {
      slider.add(new PlainTextSlidingWindowElement(new HashSet<Integer>(), lastStr));
    }

    return slider;
  }
  
  /**
   * Concatenates the per-sentence windows in list order, with no separator pieces between
   * sentences.
   */
  private List<PlainTextSlidingWindowElement> generateSlide(List<SubstitutionString> phrases) {
    List<PlainTextSlidingWindowElement> slider = new ArrayList<PlainTextSlidingWindowElement>();
    
    for (SubstitutionString s : phrases) {
      slider.addAll(generateSlide(s));
    }
    
    return slider;
  }
  
  /**
   * putIfAbsent keeps an existing counter, so two first calls for the same name can't swap
   * counters and drop a count.
   */
  private void incrementStatistics(String name, int amount) {
    statistics.putIfAbsent(name, new AtomicInteger(0));
    statistics.get(name).addAndGet(amount);
  }
}
