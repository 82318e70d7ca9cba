/*
 * Implementations drive region growing: NodeMatrix holds one, and BorderMapper asks it about each
 * pair of four-way neighbours.
 */
package ai.grid.handler;

/**
 * 判断两个相邻点的取值能否合并到同一区域
 */
public interface IMergeHandler<T> {

	boolean isMergeable(T a, T b);
}
