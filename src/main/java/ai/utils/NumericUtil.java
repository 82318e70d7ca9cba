/*
 * Rescales a series of beans, each holding max, min, initial and final values, into values
 * relative to a base. It also supplies add, subtract, multiply and divide helpers that compute
 * through BigDecimal. normalize uses sub, mul and div for every step, so its outputs are rounded
 * to three decimal places.
 */
package ai.utils;

import ai.learning.bean.NormalizableBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * NumericUtil
 * <p>
 * Normalizes a NormalizableBean[] and provides exact decimal arithmetic helpers.
 * </p>
 */

public class  NumericUtil {

	/**
	 * Locals of the same names in normalize shadow these static fields. The only one normalize
	 * writes is volume, which it sets to each bean's delta.
	 */
	static double lastStandard = 0.5f;
	static double todayH = 1f;
	static double todayL = 0f;
	static double todayO = 0.5f;
	static double todayC = 0.5f;
	static double volume = 1f;

	static double subH = 0;
	static double subL = 0;
	static double subO = 0;
	static double subC = 0;

	// Each value is expressed relative to the previous final value, in units of 10% of it.

	public static List<NormalizableBean> normalize(NormalizableBean[] nb) {
		double lastStandard = 0.5f;
		double todayH = 1f;
		double todayL = 0f;
		double todayO = 0.5f;
		double todayC = 0.5f;

		double subH = 0;
		double subL = 0;
		double subO = 0;
		double subC = 0;

		List<NormalizableBean> result = new ArrayList<>();

		double percent = 0.1;
		double model = 1;
		NormalizableBean stock = null;
		for (int i = 0; i < nb.length; i++) {
			NormalizableBean todaySB = nb[i];
			// The first bean is measured against its own initial value, so its normalized initial
			// is always 0.
			if (i == 0) {
				lastStandard = todaySB.getInitialValue();
				model = Math.abs(mul(lastStandard, percent));
				subH = sub(todaySB.getMaxValue(), lastStandard);
				subL = sub(todaySB.getMinValue(),lastStandard);
				subO = sub(todaySB.getInitialValue(),lastStandard);
				subC = sub(todaySB.getFinalValue() , lastStandard);
			} else {
				NormalizableBean lastSB = nb[i - 1];
				lastStandard = lastSB.getFinalValue();
				// A zero previous final would make model zero. The base therefore falls back to
				// the largest absolute value among the previous max, min and initial.
				if (lastStandard == 0) {
					System.out.println(lastSB.getMaxValue() + ":" + lastSB.getMinValue());
					double absLastH = Math.abs(lastSB.getMaxValue());
					double absLastL = Math.abs(lastSB.getMinValue());
					double absLastO = Math.abs(lastSB.getInitialValue());
					lastStandard = absLastH > absLastL ? absLastH : absLastL;
					lastStandard = lastStandard > absLastO ? lastStandard : absLastO;
				}
				// model is 10% of the base, made non-negative. For example, base 20 gives model 2,
				// and a max of 21 normalizes to (21-20)/2 = 0.5.
				model = Math.abs(mul(lastStandard,percent));
				subH = sub(todaySB.getMaxValue(),lastStandard);
				subL = sub(todaySB.getMinValue() ,lastStandard);
				subO = sub(todaySB.getInitialValue(),lastStandard);
				subC = sub(todaySB.getFinalValue() ,lastStandard);
			}
			// Beans whose model is zero are dropped, so the result can be shorter than the input
			// and its indices no longer line up with nb.
			if(model !=0) {
				todayH = div(subH,model,3);
				todayL = div(subL,model,3);
				todayO = div(subO,model,3);
				todayC = div(subC,model,3);
				volume = todaySB.getDelta();
				stock = new NormalizableBean(todayH, todayL, todayO, todayC);
				result.add(stock); 
			}
		}
		return result;
	}

	/**
	 * Going through Double.toString uses the shortest decimal form, so sub(0.3, 0.1) returns 0.2
	 * rather than 0.19999999999999998.
	 */
	public static double sub(double d1, double d2) {
		BigDecimal bd1 = new BigDecimal(Double.toString(d1));
		BigDecimal bd2 = new BigDecimal(Double.toString(d2));
		return bd1.subtract(bd2).doubleValue();
	}
	
	public static double add(double d1, double d2) {
		BigDecimal bd1 = new BigDecimal(Double.toString(d1));
		BigDecimal bd2 = new BigDecimal(Double.toString(d2));
		return bd1.add(bd2).doubleValue();
	}
	
	/**
	 * Takes boxed Doubles, so a null argument throws NullPointerException at toString.
	 */
	public static Double mul(Double d1, Double d2) {
		BigDecimal bd1 = new BigDecimal(d1.toString());
		BigDecimal bd2 = new BigDecimal(d2.toString());
		return new Double(bd1.multiply(bd2).doubleValue());
	}

	/**
	 * Rounds half up to scale decimal places, so div(2, 3, 3) = 0.667; a zero divisor makes
	 * BigDecimal.divide throw ArithmeticException.
	 */
	public static double div(double d1, double d2, int scale) {
		//当然在此之前，要判断分母是否为0，  
		//为0你可以根据实际需求做相应的处理
		BigDecimal bd1 = new BigDecimal(Double.toString(d1));
		BigDecimal bd2 = new BigDecimal(Double.toString(d2));
		return bd1.divide(bd2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
