package ai.calc.grid;

import ai.calc.ExpectCalc;
import ai.calc.tensor.RegressCalc;
import ai.calc.tensor.WeightedCalc;
import ai.eigens.ImageWeightGraph;
import ai.eigens.ModelSVMGraph;
import ai.graph.Area;
import ai.utils.Pair;
import ai.utils.format.FormatUtils;

import java.util.Map;

/**
 * Scores an area against the model maps, weighting the three map kinds 3, 2 and 1.
 */
public class SimilarityCalc {
	private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;
	static {
		_DEBUG_1 = true;
	}
	
    /**
     * calcSimilarity(double[], double[]) handles only 1 (RegressCalc) and 2 (WeightedCalc).
     */
    private static final int _APPROACH_EXPECT = 2;
    
    /**
     * Map kinds are indexed 0 to _COUNT-1, and kind i gets weight _COUNT - i: areas 3, strip 2,
     * structure 1.
     */
    private static final int _COUNT = 3;
    private static final int _AREAS = 0;
    private static final int _STRIP = 1;
    private static final int _STRUC = 2;
    
    private static final int _PROMPT_DIAG_POS = 1;
	
	/**
	 * Returns the weighted mean of the per-kind mean scores, counting only kinds that produced
	 * eigens. Example: means 0.9, 0.6 and 0.3 give (2.7 + 1.2 + 0.3) / 6 = 0.7; if only strip
	 * found eigens, the result is 0.6.
	 */
	protected static double calcSimilarity(Area<Integer>  area) {
    	double rtnd = 0.0;
		double sumcnt = 0.0;
		ModelSVMGraph wg = new ModelSVMGraph();
		wg.getModel();
		Map<String, Double[]> maps[] = wg.getMaps();
		// With _DEBUG_4 off this step is skipped and no map is passed to setSVM here.
		if(_DEBUG_4) {
			//PRE Step: Set Support Vector Machine Model
			for(int k=0; k<maps.length; k++) {
				if(ModelSVMGraph.isBitmap(k) && maps[k] != null && maps[k].size() > 0) {
					wg.setSVM(maps[k]);
				}
			}
		}
		if(_DEBUG_3) {
			System.out.println("[DEBUG-3]Area      Map Size: "+maps[_AREAS].size());
			System.out.println("[DEBUG-3]Strip     Map Size: "+maps[_STRIP].size());
			System.out.println("[DEBUG-3]Structure Map Size: "+maps[_STRUC].size());
		}
		// An empty area map returns 0.0 without consulting the strip or structure maps.
		if(maps != null && maps[_AREAS].size() != 0) {
			Pair<Double,Integer> pair = null;
			for(int i=0; i<_COUNT; i++) {
				if(ModelSVMGraph.isBitmap(i)) {
					pair = calcRaw(area, i, maps[i], wg);
				} else {
					pair = calcUnify(area, i, maps[i], wg);
				}
		    	sumcnt += pair.getPB();
		    	rtnd += pair.getPA();
			}
			// sumcnt is 0 when no kind found eigens, so 0.0 is returned instead of dividing by
			// zero.
			if(sumcnt > 0) {
		    	rtnd /= sumcnt;//take average and return
			} else {
				rtnd = 0.0;
			}
		} else {
			rtnd = 0.0;
		}
    	if(_DEBUG_2) System.out.println("[DEBUG-2]Simularity: "+rtnd);
		return rtnd;
    }
	
    /**
     * Combines similarities weighted by their sizes using the designated expectation approach.
     * @param sizes /sizes of the compared parts
     * @param similarities /similarity per part
     * @return combined similarity
     */
	protected static double calcSimilarity(double[] sizes, double[] similarities) {
		double rtnd = 0.0;
		double totk = 0.0;
		if(sizes != null && sizes.length > 0 && similarities != null && similarities.length > 0) {
			// Null or empty input returns 0.0, and a single part returns its similarity
			// unweighted.
			if(sizes.length == 1) {//Only one element returned as a result
				rtnd = similarities[0];
			} else if(sizes.length > 1) {
				Object obj = null;//Object instance by designated approach
				switch (_APPROACH_EXPECT) {
		        case 1:
		        	obj = new RegressCalc();
		            break;
		        case 2:
		        	obj = new WeightedCalc();
		            break;
		        default:
					break;
		        }
				
				for(int k=0; sizes != null && k<sizes.length; k++) {
					totk += sizes[k];
				}
				// avgp is the mean size, e.g. sizes {2, 4, 6} give 4.0.
				double avgp = totk/sizes.length;
				rtnd = ((ExpectCalc)obj).calcExpect(sizes, similarities, avgp);
				return rtnd;
			}
		}
		return rtnd;
	}
	
    /**
     * 
     * @param area /define the area to which value would project
     * @param maps first the received weight mapping with 3 kinds of vector maps
     * @return sumcnt /counting the item count of eigen vector
     * @return rtnd /result of dot product of SVM line segments
     */
    public static Pair<Double,Integer> calcUnify(Area<Integer>  area, int i, Map<String, Double[]> maps, ImageWeightGraph wg) {
    	Double rtnd = 0.0;
    	Integer sumcnt = 0;
    	EigenCalc ecal = new EigenCalc();
		int eigens[][] = ecal.getUnifyEigens(area, 1, i);
		if(eigens != null && eigens.length > 0) {
			if(_DEBUG_5) printArray("[DEBUG-5]eigens", "SimilarityCalc:calcSimilarity()",eigens);
			double rsltd = 0.0;
			for(int j=0; j<eigens.length; j++) {
				rsltd = wg.collectWeight(eigens[j], maps, 1);
		    	// Scaling by the weight and dividing by the eigen count makes rtnd equal weight
		    	// times mean. For i = 1, scores 0.4 and 0.8 add up to 1.2, which is 2 × 0.6.
		    	rsltd *= (_COUNT - i);
				rsltd /= eigens.length;
	    		rtnd += rsltd;
			}
			// The weight is added once per kind, not per eigen, and stays 0 when there are no
			// eigens, so the caller leaves this kind out of the average.
			sumcnt += _COUNT - i;
		}
		if(_DEBUG_4) System.out.println("[DEBUG-4]smcnt @SimilarityCalc:calcSimilarity() : "+sumcnt+" with count/i : "+_COUNT+"/"+i);
    	return new Pair<Double,Integer>(rtnd,sumcnt);
    }
    
    /**
     * 
     * @param area /define the area to which value would project
     * @param maps first the received weight mapping with 3 kinds of vector maps
     * @return sumcnt /counting the item count of eigen vector
     * @return rtnd /result of dot product of SVM line segments
     */
    public static Pair<Double,Integer> calcRaw(Area<Integer>  area, int i, Map<String, Double[]> maps, ModelSVMGraph wg) {
    	Double rtnd = 0.0;
    	Integer sumcnt = 0;
    	EigenCalc ecal = new EigenCalc();
		double eigens[][] = ecal.getRawEigens(area, 1, i);
		// Unlike calcUnify, an empty map also skips the kind, and maps itself is never passed to
		// collectWeight.
		if(eigens != null && eigens.length > 0 && maps != null && maps.size() > 0) {
			if(_DEBUG_5) printArray("[DEBUG-5]Eigens", "SimilarityCalc:calcSimilarity()",eigens);
			double rsltd = 0.0;
			for(int j=0; j<eigens.length; j++) {
				rsltd = wg.collectWeight(eigens[j]);
				if(_DEBUG_5) System.out.println("[DEBUG-5]Result of collectWeight @SimilarityCalc:calcRaw()"+rsltd);
		    	rsltd *= (_COUNT - i);
				rsltd /= eigens.length;
	    		rtnd += rsltd;
			}
			sumcnt += _COUNT - i;
		}
		if(_DEBUG_4) System.out.println("[DEBUG-4]smcnt @SimilarityCalc:calcSimilarity() : "+sumcnt+" with count/i : "+_COUNT+"/"+i);
    	return new Pair<Double,Integer>(rtnd,sumcnt);
    }
    
    /**
     * print 2-dimension int array 
     * @param item /title string to print
     * @param source /location string where from
     * @param eigens /2-dimension arrays
     */
    public static void printArray(String item, String source, int eigens[][]) {
    	FormatUtils.printArray(item, source, eigens);
    }
    
    /**
     * print 2-dimension double array 
     * @param item /title string to print
     * @param source /location string where from
     * @param eigens /2-dimension arrays
     */
    public static void printArray(String item, String source, double eigens[][]) {
    	FormatUtils.printArray(item, source, eigens);
    }
}
