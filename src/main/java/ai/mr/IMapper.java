package ai.mr;

import java.util.List;
import java.util.Map;

/**
 * Map 任务：由容器并行调用 myMapping，结果连同 getPriority() 交给 Reducer
 */
public interface IMapper {

	List<?> myMapping();

	void setParameters(Map<String, Object> parameters);

	void setPriority(int priority);

	int getPriority();
}
