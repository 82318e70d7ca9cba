package ai.learning.bean;

import ai.learning.LearningBean;

import java.util.ArrayList;
import java.util.List;

/**
 * One sample of an idlized curve: the whole-number slot its value falls in. toString() gives the
 * slot, so a run of beans reads "3 5 8 ...".
 */
public class SlotBean implements LearningBean<SlotBean> {

	private final int slot;

	public SlotBean(double value) {
		this.slot = (int) Math.round(value);
	}

	public int getSlot() {
		return slot;
	}

	/**
	 * One bean per value, in order; a NaN value gives slot 0.
	 */
	public static List<LearningBean<SlotBean>> arrayToList(double[] data) {
		List<LearningBean<SlotBean>> result = new ArrayList<LearningBean<SlotBean>>(data.length);
		for (double value : data) {
			result.add(new SlotBean(value));
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SlotBean && ((SlotBean) obj).slot == slot;
	}

	@Override
	public int hashCode() {
		return slot;
	}

	@Override
	public String toString() {
		return String.valueOf(slot);
	}
}
