/*
 * Scores a diagnosis by the cross entropy between ground-truth category probabilities for the
 * target image and probabilities derived from the DIAGNOSE string. Ground truth is loaded once
 * from AiGlobal.TRUTH_PATH when the class loads, before any call can run.
 */
package ai.bp.target;

import ai.bp.IBPTarget;
import ai.bp.utils.ComprehenseUtils;
import ai.bp.utils.GroundTruthUtils;
import ai.utils.AiGlobal;
import ai.utils.MathUtils;

import java.util.Arrays;
import java.util.Map;

public class BpTargetByCrossEntropy implements IBPTarget {
	
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;

	private static final String _tPath;
	static{
		_DEBUG_1 = true;
		_tPath = AiGlobal.TRUTH_PATH;
		GroundTruthUtils.init(_tPath);
	}
	
	@Override
	public double calcError(String target, Map<String, ?> data) {
		double result = 0;
		String classify = (String) data.get("DIAGNOSE");
		double[] truth = GroundTruthUtils.getCategropy(target);
		// An image with no ground truth scores 0, so it adds no error.
		if(truth == null || truth.length == 0 )
			return result;
		double[] possibility = ComprehenseUtils.comprehense(classify);
		if(_DEBUG_1){
			// Because _DEBUG_1 is switched on, this runs on every call and needs a comma in
			// classify, otherwise substring throws.
			String posOrNeg = classify.substring(0, classify.indexOf(","));
			System.out.println("[DEBUG-1] Image: "+target);
			System.out.println("[DEBUG-1] Truth: "+Arrays.toString(truth));
			System.out.println("[DEBUG-1] Data : "+classify);
			System.out.println("[DEBUG-1] Diag : "+posOrNeg);
			System.out.println("[DEBUG-1] Posb : "+Arrays.toString(possibility));
		}
		
		result = crossEntropy(truth, possibility);
		return result;
	}
	
	public static double crossEntropy(double[] a, double[] b) {
		// Both checks only print a warning; the computation continues regardless.
		if(Math.abs(1 - MathUtils.sum(a)) > 1e-3 || Math.abs(1 - MathUtils.sum(b)) > 1e-3)
			System.out.println("error: categroy possiblity should sum up to 1");
		if(a.length != b.length)
			System.out.println("error: categroies disagree");
		
		double result = 0;
		for(int i = 0; i < a.length; i++) {
			// The 1e-5 keeps the log finite for a zero prediction: truth 1 against prediction 0
			// adds about 11.5.
			result -= a[i] * Math.log(b[i] + 1e-5);
		}
		return result;
	}
	
}
