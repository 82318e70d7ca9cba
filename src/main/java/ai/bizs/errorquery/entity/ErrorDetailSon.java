/*
 * Pairs an ErrorDetailBean with an integer priority so results can be sorted highest priority
 * first and then unwrapped back to plain beans in that order.
 */
package ai.bizs.errorquery.entity;

import java.util.ArrayList;
import java.util.List;

public class ErrorDetailSon extends ErrorDetailBean implements Comparable{
	/**
	 * The inherited bean fields stay unset; this wrapped bean is what TOErrorDetailList returns.
	 */
	ErrorDetailBean error;
	int priority;
	public ErrorDetailSon(ErrorDetailBean error, int priority) {
		super();
		this.error = error;
		this.priority = priority;
	}
	public static List<ErrorDetailBean> TOErrorDetailList(List<ErrorDetailSon> list) {
		List<ErrorDetailBean> result = new ArrayList<ErrorDetailBean> ();
		for (int i = 0; i < list.size(); i++) {
			result.add(list.get(i).getError());
		}
		return result;
	}
	@Override
	public int compareTo(Object other) {
		ErrorDetailSon otherError = (ErrorDetailSon) other;
		// Subtracting this priority from the other's sorts in descending order: with this at 5 and
		// other at 3 the result is -2, so this one comes first.
		return otherError.priority - this.priority;
		
	}
	/**
	 * Returns the first index whose error id equals the given id, or -1.
	 */
	public  static int errorIndexOf(List<ErrorDetailBean> list, 
			ErrorDetailBean error) {
		int result = -1;
		for (int i = 0; i < list.size(); i++) {
			ErrorDetailBean ed = list.get(i);
			if (ed.getErrorId().equals(error.getErrorId())) {
				return i;
			}
		}
		return result;
	}
	public ErrorDetailBean getError() {
		return error;
	}
	
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	
	
	
}
