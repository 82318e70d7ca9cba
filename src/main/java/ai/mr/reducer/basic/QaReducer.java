package ai.mr.reducer.basic;

import ai.mr.IReducer;
import ai.mr.reduce.BaseReducer;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>问答结果归并：保留优先级最高的答案</p>
 * Each mapper returns [String answer, Integer priority] (the answer may be null: no answer). The
 * result is a list of one element, the non-null answer of the highest priority, or null when no
 * mapper answered. Of equal priorities the answer reduced first is kept.
 */
public class QaReducer extends BaseReducer implements IReducer {

	private String answer = null;
	private int answerPriority = Integer.MIN_VALUE;

	/**
	 * The priority is the list's second element when it is an Integer, else the mapper's priority.
	 */
	@Override
	public synchronized void myReducing(String id, List<?> list, int priority) {
		if (list == null || list.isEmpty() || list.get(0) == null) {
			return;
		}
		int p = priority;
		if (list.size() > 1 && list.get(1) instanceof Integer) {
			p = (Integer) list.get(1);
		}
		if (answer == null || p > answerPriority) {
			answer = list.get(0).toString();
			answerPriority = p;
		}
	}

	@Override
	public void myReducing(List<?> list) {
		myReducing(null, list, 0);
	}

	@Override
	public synchronized List getResult() {
		List<String> result = new ArrayList<String>();
		result.add(answer);
		return result;
	}
}
