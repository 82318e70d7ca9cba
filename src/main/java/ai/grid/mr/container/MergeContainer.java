package ai.grid.mr.container;

import ai.mr.container.BaseContainer;

/**
 * 网格合并的并行容器（BorderMapper、GridMapper）
 */
public class MergeContainer extends BaseContainer<Object> {
}
