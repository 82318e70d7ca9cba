/*
 * Stores what a container sets through setParameters and setPriority before myMapping is called;
 * subclasses read them through the getters.
 */
package ai.mr.mapper;

import ai.mr.IMapper;

import java.util.Map;

/**
 * Mapper 基类：保存参数与优先级，子类只需实现 myMapping
 */
public abstract class BaseMapper implements IMapper {

	/**
	 * The caller's map itself is stored, not a copy. It is null until setParameters runs.
	 */
	private Map<String, Object> parameters;

	private int priority;

	public Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public void setPriority(int priority) {
		this.priority = priority;
	}
}
