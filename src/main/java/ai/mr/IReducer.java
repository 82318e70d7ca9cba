package ai.mr;

import java.util.List;

/**
 * Reduce 任务：容器对每个 Mapper 的结果调用 3 参数的 myReducing，可能从多个线程同时调用
 */
public interface IReducer {

	void myReducing(List<?> list);

	/**
	 * @param id 产生结果的 Mapper（其类名）
	 * @param list Mapper 返回的结果，可能为 null
	 * @param priority Mapper 的 getPriority()
	 */
	void myReducing(String id, List<?> list, int priority);

	List getResult();
}
