package ai.learn.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * A structure: a tree of node uids. Its encoding writes each vertex as its uid followed by each
 * child's encoding in brackets, e.g. "11(23)(16)" for 11 with the children 23 and 16, and
 * "12(34(5))" for the path 12, 34, 5. The bracket encoding is the encoding with every uid written
 * "(,)", the shape alone: "(,)((,))((,))" and "(,)((,)((,)))"; a vertex without uid (a structure
 * made by StructureUtil.generateStructures) is written so in both. The dimension of a structure is
 * its number of vertices.
 */
public class StructEncodingTree extends EncodingTree {
	/** How a vertex is written in a bracket encoding. */
	static final String NO_ROOT = "(,)";

	/**
	 * @param root the uid of the vertex, null for a vertex of a bare structure
	 * @param children the subtrees, in order
	 */
	public StructEncodingTree(String root, List<StructEncodingTree> children) {
		super(root, children);
	}

	/** The uid of the vertex; null for a vertex of a bare structure. */
	public String getRoot() {
		return root;
	}

	/** The subtrees in depth-first pre-order: this tree, then each child's subtrees in turn. */
	public Iterable<EncodingTree> dfsTraverse() {
		List<EncodingTree> trees = new ArrayList<EncodingTree>();
		collect(trees);
		return trees;
	}

	private void collect(List<EncodingTree> trees) {
		trees.add(this);
		for (EncodingTree child : children) {
			((StructEncodingTree) child).collect(trees);
		}
	}

	@Override
	public String getEncoding() {
		StringBuilder sb = new StringBuilder();
		write(sb, false);
		return sb.toString();
	}

	/** The shape of the structure, the key of its bracket in StructBracketDao. */
	public String getBracketEncoding() {
		StringBuilder sb = new StringBuilder();
		write(sb, true);
		return sb.toString();
	}

	/** Equal when it is a structure with the same encoding: the same uids in the same tree. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof StructEncodingTree && getEncoding().equals(((StructEncodingTree) obj).getEncoding());
	}

	@Override
	public int hashCode() {
		return getEncoding().hashCode();
	}

	private void write(StringBuilder sb, boolean bracketOnly) {
		sb.append(bracketOnly || root == null ? NO_ROOT : root);
		for (EncodingTree child : children) {
			sb.append('(');
			((StructEncodingTree) child).write(sb, bracketOnly);
			sb.append(')');
		}
	}
}
