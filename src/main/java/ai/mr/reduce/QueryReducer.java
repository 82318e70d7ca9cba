/*
 * Appends each mapper's list under the instance lock. The order of the lists follows thread
 * timing.
 */
package ai.mr.reduce;

import java.util.ArrayList;
import java.util.List;

/**
 * 把每个 Mapper 的结果依次拼接起来
 */
public class QueryReducer extends BaseReducer {

	private final List<Object> result = new ArrayList<Object>();

	@Override
	public synchronized void myReducing(List<?> list) {
		// A mapper that returned null adds nothing.
		if (list != null) {
			result.addAll(list);
		}
	}

	@Override
	public synchronized List getResult() {
		// This is the live list, not a copy, so later reductions show up in it.
		return result;
	}
}
