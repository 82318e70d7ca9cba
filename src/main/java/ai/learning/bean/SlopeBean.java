package ai.learning.bean;

import ai.learning.LearningBean;

/**
 * One step of a curve: its slope, rounded to a whole number. toString() gives that number, so a run
 * of beans reads "2 0 -1 ...".
 */
public class SlopeBean implements LearningBean<SlopeBean> {

	private final int slope;

	public SlopeBean(double slope) {
		this.slope = (int) Math.round(slope);
	}

	@Override
	public String toString() {
		return String.valueOf(slope);
	}
}
