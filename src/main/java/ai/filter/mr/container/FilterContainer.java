package ai.filter.mr.container;

import ai.mr.container.BaseContainer;

/**
 * 区域过滤的并行容器（ImageFilter 的 Size/Shape/Noise/Frame/Centriod Mapper）
 */
public class FilterContainer extends BaseContainer<Object> {
}
