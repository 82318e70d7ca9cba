package ai.learn.struct;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A tree read from an encoding: every vertex has a root label (a uid; null for a vertex of a bare
 * structure, which has only its shape) and an ordered list of children.
 */
public abstract class EncodingTree {
	protected final String root;
	protected final EncodingTree[] children;

	protected EncodingTree(String root, List<? extends EncodingTree> children) {
		this.root = root;
		this.children = children.toArray(new EncodingTree[children.size()]);
	}

	/** The children, in order; empty for a leaf. */
	public List<EncodingTree> children() {
		return Collections.unmodifiableList(Arrays.asList(children));
	}

	/** The encoding of the tree. */
	public abstract String getEncoding();
}
