package ai.graph.mr.container;

import ai.mr.container.BaseContainer;

/**
 * 区域形状判断的并行容器（ImageRecognizer 的 NarrowMapper）
 */
public class ShapeContainer<T> extends BaseContainer<T> {
}
