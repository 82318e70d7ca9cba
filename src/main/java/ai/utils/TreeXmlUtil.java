package ai.utils;

import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Trees written for the services.
 */
public class TreeXmlUtil {

	/**
	 * The node encodings as LearnService.persistTree and updateTree take them, in the given order:
	 * each full encoding (a node tree in brackets, whose outer hybrid brackets may be left out, e.g.
	 * "((圣)(地))((古)(塔))") read by EncodingTreeUtil.parseNodeTree and written again
	 * ("(((圣)(地))((古)(塔)))"). An encoding that cannot be read is reported and left out.
	 */
	public static Collection<String> tree2Xml(Collection<String> encodings) {
		List<String> trees = new ArrayList<String>();
		for (String encoding : encodings) {
			try {
				trees.add(EncodingTreeUtil.parseNodeTree(encoding).getEncoding());
			} catch (IllegalArgumentException e) {
				System.out.println("[DEBUG] " + e.getMessage());
			}
		}
		return trees;
	}

	/**
	 * A structure as LearnService.adjustStructuralEdge takes it: its encoding (e.g. "11(23)(16)");
	 * the tag names the kind of tree written ("struct").
	 */
	public static String tree2Xml(String tag, StructEncodingTree tree) {
		return tree.getEncoding();
	}

	/** The tree as a structure: each vertex its uid, its children in the tree's order. */
	public static StructEncodingTree tree2EncodingStructure(LinkedTree tree) {
		List<StructEncodingTree> children = new ArrayList<StructEncodingTree>();
		for (LinkedTree child : tree.getChilds()) {
			children.add(tree2EncodingStructure(child));
		}
		return new StructEncodingTree(String.valueOf(tree.getNodes().get(0)), children);
	}
}
