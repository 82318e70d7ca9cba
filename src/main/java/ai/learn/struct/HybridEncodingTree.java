package ai.learn.struct;

import java.util.List;

/**
 * A node encoding tree: a hybrid over two or more parts, in the order of its text, each an
 * ElementaryEncodingTree or again a HybridEncodingTree. It has no label of its own: its plain text
 * is its parts' texts concatenated, that is its encoding without brackets. It is written "(" then
 * the encoding of each part, then ")": "(((圣)(地))((古)(塔)))" is the hybrid 圣地古塔 over the
 * hybrids 圣地 (over 圣 and 地) and 古塔 (over 古 and 塔).
 */
public class HybridEncodingTree extends EncodingTree {

	/**
	 * @param parts the parts, in the order of the text (two or more)
	 */
	public HybridEncodingTree(List<? extends EncodingTree> parts) {
		super(null, parts);
	}

	@Override
	public String getEncoding() {
		StringBuilder sb = new StringBuilder("(");
		for (EncodingTree part : children) {
			sb.append(part.getEncoding());
		}
		return sb.append(')').toString();
	}
}
