package ai.mr;

import java.util.List;
import java.util.Map;

/**
 * 带 Reducer 的容器
 */
public interface IRContainer<T> extends IContainer<T> {

	void registerReducer(IReducer reducer);

	/**
	 * 按类名注册 Mapper，并设置参数与优先级
	 */
	void registMapper(String className, int priority, Map params);

	/**
	 * 按类名注册 Reducer
	 */
	void registReducer(String className, int priority, Map params);

	IRContainer<T> Init();

	/**
	 * 执行所有 Mapper，返回 Reducer 的结果
	 */
	List running();
}
