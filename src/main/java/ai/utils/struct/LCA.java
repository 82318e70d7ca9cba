package ai.utils.struct;

/**
 * Lowest common ancestors in a rooted tree of vertices V and edges E.
 */
public interface LCA<V, E> {

	/**
	 * The deepest vertex that is an ancestor of both a and b (a vertex is its own ancestor); null
	 * when a or b is not in the tree.
	 */
	V getLCA(V a, V b);
}
