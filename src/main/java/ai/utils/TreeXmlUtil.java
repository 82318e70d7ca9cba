package ai.utils;

import ai.edge.impl.EdgeData;
import ai.keywords.SubstitutionUtil;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;
import ai.learning.select.StructurePlainTextUIDPair;

import edu.uci.ics.jung.graph.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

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

	/**
	 * The trees as XML, in order: &lt;tag&gt;&lt;Tree&gt;&lt;Node uid=".." text=".."&gt;...&lt;/Node&gt;&lt;/Tree&gt;...&lt;/tag&gt;,
	 * each Node holding the Nodes of its children (ascending uid); text is the vertex's plain text
	 * (SubstitutionUtil.getPlainText, empty when the node hash has none), and a child's Node also
	 * has eid and weight (the "freq" attribute) of the edge from its parent when the edge has them.
	 * A tree without root gives an empty Tree.
	 */
	public static String tree2Xml(String tag, List<Tree<Integer, EdgeData>> trees) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement(tag);
		for (Tree<Integer, EdgeData> tree : trees) {
			Element element = root.addElement("Tree");
			if (tree.getRoot() != null) {
				addNode(element, tree, tree.getRoot(), null);
			}
		}
		return doc.asXML();
	}

	private static void addNode(Element parent, Tree<Integer, EdgeData> tree, Integer uid, EdgeData edge) {
		Element node = parent.addElement("Node");
		node.addAttribute("uid", String.valueOf(uid));
		String text = SubstitutionUtil.getPlainText(uid);
		node.addAttribute("text", text == null ? "" : text);
		if (edge != null) {
			node.addAttribute("eid", String.valueOf(edge.getEid()));
			if (edge.get("freq") != null) {
				node.addAttribute("weight", String.valueOf(edge.get("freq")));
			}
		}
		List<Integer> children = new ArrayList<Integer>(tree.getChildren(uid));
		Collections.sort(children);
		for (Integer child : children) {
			addNode(node, tree, child, tree.getParentEdge(child));
		}
	}

	/**
	 * The trees as text: each tree as tree2Text(LinkedTree) writes it, one line each, in order;
	 * a tree without root is left out.
	 */
	public static String tree2Text(List<Tree<Integer, EdgeData>> trees) {
		StringBuilder sb = new StringBuilder();
		for (Tree<Integer, EdgeData> tree : trees) {
			LinkedTree linked = LinkedTree.asLinkedTree(tree);
			if (linked != null) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(tree2Text(linked));
			}
		}
		return sb.toString();
	}

	/** Prints the tree as tree2Xml writes it, in a Trees element. */
	public static void printXml(Tree<Integer, EdgeData> tree) {
		System.out.println(tree2Xml("Trees", Collections.singletonList(tree)));
	}

	/** Prints the tree as tree2Text writes it. */
	public static void printText(Tree<Integer, EdgeData> tree) {
		System.out.println(tree2Text(Collections.singletonList(tree)));
	}
}
