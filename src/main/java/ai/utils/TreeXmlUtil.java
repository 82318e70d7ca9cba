package ai.utils;

import ai.keywords.SubstitutionUtil;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;
import ai.learning.select.StructurePlainTextUIDPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
	 * The trees of each key as tree2Xml(Collection) writes them (what LearnService.persistTree
	 * takes), keys in the given order.
	 */
	public static Map<String, Collection<String>> tree2Xml(Map<String, ? extends Collection<String>> trees) {
		Map<String, Collection<String>> result = new LinkedHashMap<String, Collection<String>>();
		for (Map.Entry<String, ? extends Collection<String>> e : trees.entrySet()) {
			result.put(e.getKey(), tree2Xml(e.getValue()));
		}
		return result;
	}

	/**
	 * The structures of each key, keys in the given order, each with its uid encoding read by
	 * EncodingTreeUtil.parseStructTree and written again (what LearnService.adjustStructuralEdge
	 * takes) and its plain-text encoding as it is. A structure whose uid encoding cannot be read is
	 * reported and left out.
	 */
	public static Map<String, List<StructurePlainTextUIDPair>> tree2XmlStructEncoding(
			Map<String, ? extends Collection<StructurePlainTextUIDPair>> structures) {
		Map<String, List<StructurePlainTextUIDPair>> result = new LinkedHashMap<String, List<StructurePlainTextUIDPair>>();
		for (Map.Entry<String, ? extends Collection<StructurePlainTextUIDPair>> e : structures.entrySet()) {
			List<StructurePlainTextUIDPair> pairs = new ArrayList<StructurePlainTextUIDPair>();
			for (StructurePlainTextUIDPair p : e.getValue()) {
				try {
					pairs.add(new StructurePlainTextUIDPair(
							EncodingTreeUtil.parseStructTree(p.getFullUidEncoding()).getEncoding(), p.getPlainTextEncoding()));
				} catch (IllegalArgumentException ex) {
					System.out.println("[DEBUG] " + ex.getMessage());
				}
			}
			result.put(e.getKey(), pairs);
		}
		return result;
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

	/**
	 * The tree as text: the plain texts of its vertices (SubstitutionUtil.getPlainText; the uid of
	 * one the node hash has none for) in pre-order, concatenated as the hash joins its texts.
	 */
	public static String tree2Text(LinkedTree tree) {
		StringBuilder sb = new StringBuilder();
		for (Integer uid : tree.getNodes()) {
			String text = SubstitutionUtil.getPlainText(uid);
			sb.append(text == null ? String.valueOf(uid) : text);
		}
		return sb.toString();
	}
}
