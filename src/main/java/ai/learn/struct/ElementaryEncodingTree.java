package ai.learn.struct;

import java.util.Collections;

/**
 * A leaf of a node encoding tree: a node without parts, labelled by its plain text and written "("
 * text ")", e.g. "(圣)". See HybridEncodingTree for the whole form.
 */
public class ElementaryEncodingTree extends EncodingTree {

	/**
	 * @param text the plain text of the node, without brackets
	 */
	public ElementaryEncodingTree(String text) {
		super(text, Collections.<EncodingTree> emptyList());
	}

	@Override
	public String getEncoding() {
		return "(" + root + ")";
	}
}
