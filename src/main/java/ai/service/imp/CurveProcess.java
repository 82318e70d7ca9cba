package ai.service.imp;

import ai.filter.pass.CurveFilter;
import ai.filter.pass.FFTFilter;
import ai.learning.LearningBean;
import ai.learning.SequenceLearner;
import ai.learning.bean.SlotBean;
import ai.learning.impl.seq.CurveLearning;
import ai.learning.seq.SequenceBeanLearning;
import ai.seq.AiGlobalSeq;
import ai.seq.CurveParameter;
import ai.seq.mr.splitter.CurveSpliter;
import ai.utils.AiGlobal;
import ai.utils.FileUtils;
import ai.utils.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CurveProcess implements SequenceLearner<Double> {
  private static boolean _DEBUG_1 = false;
  private static boolean _DEBUG_2 = false; // 2-preProcess by data
  private static boolean _DEBUG_3 = false;
  
  static {
    _DEBUG_1 = true;
  }
  
  protected static boolean _APPROACH_AMPLIFY = false;
  protected static final int _SLIDE_WINDOW = 13;
  protected final static double[] _SLIDE_STEPS = {1.0, 1.3, 1.7, 1.9, 2.3, 2.7, 2.9, 3.4, 3.9};
  protected static double _SAMPLE_FEQURENCE = CurveParameter.SAMPLE_FEQURENCE;
  private double sample = _SAMPLE_FEQURENCE;
  protected static final double BASE_REF = CurveParameter.BASE_REF; // Base PPQ
  protected static final double INVALID_REF = CurveParameter.INVALID_REF;
  private static final int TRIM_WIDTH = CurveParameter.TRIM_WIDTH;
  private static int SHIFT_PULSE_START = CurveParameter.SHIFT_PULSE_START;
  private static int SHIFT_PULSE_END = CurveParameter.SHIFT_PULSE_END;
  protected static final double BASE_PULSE[] = AiGlobalSeq.PPG_BASE_PULSE;
  
  protected static String dbgDir = "D:/Test/debug/ppg";
  
  protected static String[] groups = new String[]{"infrared", "redlight"};
  protected static String[] steps = AiGlobal.steps;
  protected static String[] stepsH = AiGlobal.stepsH;
  
  //BloodPressure calibraton items
  public static final int PPQ_NUMBER = 3;
  public static final int PPQ_systolic_blood = 0;//SBP 收缩压mmHg
  public static final int PPQ_diastolic_blood = 1;//DBP 舒张压mmHg
  public static final int PPQ_blood_glucose_value = 2;//血糖 mg/dL
  protected static final int _FREQ_HIGH = 1;//FreqH
  protected static final int _FREQ_LOW = 0;//FreqL
  
  
  /**
   * The sample rate of this instance's later filter calls; a new instance starts at the default
   * rate.
   */
  public void setSample(double sample) {
    this.sample = sample;
  }
  
  /**
   * Read the calibration values from the file
   * 
   * @param srcPPGName
   * @return [SBP DBP BZ], -1 each if the file is missing
   */
  public double[] calibrate(String srcPPGName){
    double result[] = new double[PPQ_NUMBER];
    double diastolic_blood = -1;
    double systolic_blood = -1;
    double blood_glucose_value = -1;
    // A null or empty name, or a file that does not exist, leaves all three values at -1.
    if(srcPPGName != null && srcPPGName.length() >0 && new File(srcPPGName).exists()) {
      String PPQStrs[]  =TextUtils.ReadTextFile(srcPPGName, ",") ; 
      diastolic_blood = Double.valueOf(PPQStrs[1]);
      systolic_blood = Double.valueOf(PPQStrs[0]);
      blood_glucose_value = Double.valueOf(PPQStrs[2]);
    }
    result[PPQ_diastolic_blood] = diastolic_blood;
    result[PPQ_systolic_blood] = systolic_blood;
    result[PPQ_blood_glucose_value] = blood_glucose_value;
    return result;
  }
  
  public double[] process(String srcDataName, String srcPPQName) {
    double result[] = {0.0, 0.0, 0.0};
    
    // Pre-process
    double curREF = calibrate(srcPPQName)[PPQ_diastolic_blood];// DBP
    List<double[]> curdatas = preProcess(srcDataName, srcPPQName);
      
    result = process(curdatas, curREF);
    return result;
  }
  
  /**
   * Process raw ppg data
   * 
   * @param data
   * @return [SBP DBP BZ]
   */
  public double[] process(String data){
    double result[] = {0.0, 0.0, 0.0};
    
    // INVALID_REF never passes the curREF > INVALID_REF test, so every band takes the scale branch
    // without a reference.
    List<double[]> curdatas = preProcess(data, INVALID_REF);//NO Amplify Approach!!!
    result = process(curdatas, INVALID_REF);//NO Amplify Approach!!!
    
    return result;
  }
  
  /**
   * Process raw ppg data of single segments
   * 
   * @param curdatas - filtered by freq
   * @return [SBP DBP BZ] - averaged
   */
  public double[] process(List<double[]> curdatas, double curREF) {
    double result[] = {0.0, 0.0, 0.0};
    
    if(curdatas != null && curdatas.size() > 0) {
      double[] curdata;
      int curlen = curdatas.size();
      int scount = 0;
      for(int i=0; i<curlen; i++) {
        curdata = curdatas.get(i);
        double[] tmpResult = sequenceProcess(curdata);
        boolean notNull = true;
        // A segment counts toward the average only when at least one of its values exceeds 3.99.
        // Segments with every value at or below 3.99 are left out of both the sum and scount.
        for(int j=0; j<tmpResult.length; j++) {
          if (tmpResult[j] > 3.99) {
            notNull = false;
            break;
          }
        }

        if(!notNull) {
          for(int j=0; j<tmpResult.length; j++) {
            result[j] = result[j] + tmpResult[j];
          }
          scount++;
        }
        
      }
      
      // Average
      if (scount > 0) {
        for(int j=0; j<result.length; j++) {
          result[j] = result[j] / scount;
        }
      } else {
        for(int j=0; j<result.length; j++) {
          result[j] = 0.0;
        }
      }
      
    }

    return result;
  }
  
  /**
   * Process raw ppg data of single segment
   * 
   * @param sequence
   * @return a double[3] array, as[0] = [SBP];as[1] = [DBP];as[2] = [BZ]
   */
  @Override
  public double[] sequenceProcess(double[] sequence) {
    double[] result = new double[PPQ_NUMBER];
    
    //1. idilize
    for (int k=0; k<sequence.length; k++) { 
      sequence[k] = CurveSpliter.idlize (sequence[k]);
    }

    //2. Learning
    List<LearningBean<SlotBean>> sbList = SlotBean.arrayToList(sequence);
    SequenceBeanLearning<SlotBean> beanLearning = new CurveLearning();
    result = beanLearning.analysis(sbList, _SLIDE_WINDOW, PPQ_NUMBER);
    
    return result;
  }

  /**
   * pre-process the list of data file, eg: MutilSample, mutil feqlow, rebuild by mutil method, etc.
   * 
   * @param srcDataName: mutil sample
   * @param srcPPGName
   * @return preProcess the list of data --> process
   */
  public List<double[]> preProcess(String srcDataName, String srcPPGName) {
    List<double[]> resultList = new ArrayList<double[]>();

    // With amplify off, the empty name makes calibrate return -1, so no file-based reference
    // reaches scaling.
    if(!_APPROACH_AMPLIFY) srcPPGName = "";
    double curREF = calibrate(srcPPGName)[PPQ_diastolic_blood];// DBP
    
    String dataStrs[] = TextUtils.mutilReadTextFile(srcDataName, ";}", groups);
    int len = dataStrs.length;
    for(int i=0; i<len; i++) {
      // The index selects groups[i], so this only works for the first groups.length entries.
      if(_DEBUG_2) {
        printStrData(dataStrs[i], srcDataName, i);
      }
      
      String data = dataStrs[i];
      List<double[]> outList = preProcess(data, curREF);
      resultList.addAll(outList);
    }
    
    return resultList;
  }

  public List<double[]> preProcess(String data, double curREF) {
    List<double[]> result = new ArrayList<double[]>();
    
    double[] inData = TextUtils.readText(data, SHIFT_PULSE_START, SHIFT_PULSE_END);
    
    // one filtered sequence per [steps, stepsH] frequency band
    for (int j=0; j<steps.length; j++) {
      double[] filterFreq = {Double.valueOf(steps[j]).doubleValue(), Double.valueOf(stepsH[j]).doubleValue()};
      double[] preList = preProcess (inData, curREF, filterFreq, sample);
      result.add(preList);
    }
    
    return result;
  }
  
  /**
   * freq is {low, high}, indexed by _FREQ_LOW and _FREQ_HIGH. The result is band-pass filtered,
   * trimmed by TRIM_WIDTH at both ends, then scaled.
   */
  public double[] preProcess(double[] inData, double curREF, double[] freq, double sample) {
    //FFT filter Freq by curData
    FFTFilter fft = new FFTFilter();
    double filterFreqL = freq[_FREQ_LOW];
    double filterFreqH = freq[_FREQ_HIGH];
    double[] outData = fft.fftFilter(inData, sample, filterFreqL, filterFreqH);
    
    //preProcess: TRIM and SCALE
    double[] outtData = CurveFilter.trim(outData, TRIM_WIDTH, TRIM_WIDTH);
    // Scaling against BASE_REF is used only when a reference above INVALID_REF is supplied.
    if (curREF > INVALID_REF) {
      outData = CurveFilter.scale(outtData, curREF, BASE_REF, BASE_PULSE);
    } else {
      outData = CurveFilter.scale(outtData, BASE_PULSE);
    }
    
    return outData;
  }
  
  //Debug print
  protected void printStrData(String data, String srcDataName, int index) {
    FileUtils.mkdir(dbgDir);//create if dir not exists
    String fileName = FileUtils.getShortName(srcDataName);
    String resDataName = dbgDir + "/" + fileName + "_" + groups[index] + ".txt";
    TextUtils.writeTextFile(data, resDataName, false);
  }
  protected void printFFTData(double[] data, String srcDataName, int index, double[] freq) {
    String fileName = FileUtils.getShortName(srcDataName);
    double filterFreqL = freq[_FREQ_LOW];
    double filterFreqH = freq[_FREQ_HIGH];
    String desDataName = dbgDir + "/" + fileName + "_" + groups[index] + "_FFT_" + filterFreqL + "_" + filterFreqH + ".txt";
    TextUtils.writeTextFile(data, desDataName, false);
  }
}
