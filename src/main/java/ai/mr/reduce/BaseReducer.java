/*
 * A subclass that overrides only the one-argument form receives every list without the mapper's id
 * or priority.
 */
package ai.mr.reduce;

import ai.mr.IReducer;

import java.util.List;

/**
 * Reducer 基类：默认忽略 id 与优先级，转给 myReducing(list)
 */
public abstract class BaseReducer implements IReducer {

	@Override
	public void myReducing(String id, List<?> list, int priority) {
		myReducing(list);
	}
}
