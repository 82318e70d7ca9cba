/*
 * Turns a list of integer-valued areas into a one-line verdict string. For each area, its size and
 * its score from the inherited single-area calcSimilarity go into parallel arrays. The two-array
 * calcSimilarity overload then combines those arrays into one score. That score picks either a
 * sign-based verdict or a category label. Its absolute value, times 100 and capped at 100, is
 * appended as a percentage in the form label,PERCENTAGE:nn.nn%.
 */
package ai.service.imp;

import ai.calc.grid.SimilarityCalc;
import ai.graph.Area;
import ai.utils.format.FormatUtils;

import java.util.List;

public class ImageDiagnoser extends SimilarityCalc {
  private static boolean _DEBUG_1 = false;
  private static boolean _DEBUG_2 = false;
  private static boolean _DEBUG_3 = false;

  static{
    _DEBUG_1 = true;
  }
  
  private static final String _PROMPT_GOOD = "POSITIVE";//POSITIVE
  private static final String _PROMPT_BAD = "NEGATIVE";//NEGATIVE
  private static final String _PROMPT_UNKOWN = "UNKNOW";//unknown
  
  private static final String _PROMPT_PCTT = "PERCENTAGE";
  private static final String _PROMPT_PCTP = "%";
  
  private static final String _PROMPT_SEPR1 = ",";
  private static final String _PROMPT_SEPR2 = ":";
  
  public static String diagnose(List<Area<Integer>> areas){
    String resultDiagnoseStr = _PROMPT_UNKOWN;
    int diagBadCount = 0;
    double sumSimularity = 0.0;
    int totalCount = areas.size();
    
    double[] size = new double[totalCount];
    double[] simularity = new double[totalCount];
    int k = 0;
    // k advances with the iteration, so size[k] and simularity[k] always describe the same area;
    // each area scoring below zero adds one to diagBadCount.
    for(Area<Integer> area: areas){
      size[k] = area.size();
      simularity[k] = calcSimilarity(area);
      if(simularity[k] < 0){
        diagBadCount++;
      }
      k++;
    }
    sumSimularity = calcSimilarity(size, simularity);
    
    // A negative combined score decides first. Otherwise more than two thirds of areas scoring
    // negative still gives NEGATIVE, using integer division: with 6 areas, 6*2/3 = 4, so 5 bad
    // areas are needed. A combined score of exactly 0 keeps UNKNOW.
    if(sumSimularity < 0){
      resultDiagnoseStr = _PROMPT_BAD;
    } else if(diagBadCount > areas.size()*2/3){
      resultDiagnoseStr = _PROMPT_BAD;
    } else if(sumSimularity > 0){
      resultDiagnoseStr = _PROMPT_GOOD;
    }
    
    // The sign is dropped, so both verdicts report strength the same way: -0.4235 becomes 42.35,
    // and 1.7 would give 170, which is capped to 100.
    sumSimularity = Math.abs(sumSimularity)*100;
    if(sumSimularity > 100){
      sumSimularity = 100;
    }
    
    resultDiagnoseStr = new StringBuilder()
      .append(resultDiagnoseStr)
      .append(_PROMPT_SEPR1)
      .append(_PROMPT_PCTT)
      .append(_PROMPT_SEPR2)
      .append(FormatUtils.doubleToString(sumSimularity, 2)) // 2 decimal here!
      .append(_PROMPT_PCTP).toString();
    
    if (_DEBUG_3) {
      System.out.println("[DEBUG-3]Diag Result: " +resultDiagnoseStr);
    }
    return resultDiagnoseStr;
  }
  
  /**
   * Gathers sizes and per-area scores exactly as diagnose does, but the combined score selects a
   * category label instead of a sign-based verdict.
   */
  public static String cityDiagnose(List<Area<Integer>> areas){
    String resultDiagnoseStr = _PROMPT_UNKOWN;
    int diagBadCount = 0;
    double sumSimilarity = 0.0;
    int totalCount = areas.size();
    
    double[] size = new double[totalCount];
    double[] simularity = new double[totalCount];
    int k = 0;
    for(Area<Integer> area: areas){
      size[k] = area.size();
      simularity[k] = calcSimilarity(area);
      if(simularity[k] < 0){
        diagBadCount++;
      }
      k++;
    }
    
    // The score's integer band chooses the label: [1,2) gives the first label and [12,13) the
    // last, so 3.5 falls in [3,4) and gives the fourth. Scores below 1, negative ones included, or
    // 13 and above keep UNKNOW.
    sumSimilarity = calcSimilarity(size, simularity);
    
                  //unknown, 出店经营, 非法户外小广告, 非机动车乱停放, 机动车违停, 井盖完整, 垃圾箱未满, 垃圾箱溢满, 乱堆物料, 无证经营游商, 沿街晾晒, 暴露垃圾, 其它
    if(sumSimilarity < 1){
      resultDiagnoseStr = _PROMPT_UNKOWN;
    } else if(sumSimilarity < 2){
      resultDiagnoseStr = "出店经营";
    } else if(sumSimilarity < 3){
      resultDiagnoseStr = "非法户外小广告";
    } else if(sumSimilarity < 4){
      resultDiagnoseStr = "非机动车乱停放";
    } else if(sumSimilarity < 5){
      resultDiagnoseStr = "机动车违停";
    } else if(sumSimilarity < 6){
      resultDiagnoseStr = "井盖完整";
    } else if(sumSimilarity < 7){
      resultDiagnoseStr = "垃圾箱未满";
    } else if(sumSimilarity < 8){
      resultDiagnoseStr = "垃圾箱溢满";
    } else if(sumSimilarity < 9){
      resultDiagnoseStr = "乱堆物料";
    } else if(sumSimilarity < 10){
      resultDiagnoseStr = "无证经营游商";
    } else if(sumSimilarity < 11){
      resultDiagnoseStr = "沿街晾晒";
    } else if(sumSimilarity < 12){
      resultDiagnoseStr = "暴露垃圾";
    } else if(sumSimilarity < 13){
      resultDiagnoseStr = "其它";
    }
    
    // Any score of 1 or more, which covers every labelled result, therefore reports 100.00%; only
    // scores below 1 show a smaller percentage.
    sumSimilarity = Math.abs(sumSimilarity)*100;
    if(sumSimilarity > 100){
      sumSimilarity = 100;
    }
    
    resultDiagnoseStr = new StringBuilder()
      .append(resultDiagnoseStr)
      .append(_PROMPT_SEPR1)
      .append(_PROMPT_PCTT)
      .append(_PROMPT_SEPR2)
      .append(FormatUtils.doubleToString(sumSimilarity, 2)) // 2 decimal here!
      .append(_PROMPT_PCTP).toString();
    
    if (_DEBUG_3) {
      System.out.println("[DEBUG-3]Diag Result: " +resultDiagnoseStr);
    }
    return resultDiagnoseStr;
  }
  
  /**
   * Returns the same label the diagnosers produce when no verdict is reached.
   */
  public static String unknown() {
    return _PROMPT_UNKOWN;
  }
}
