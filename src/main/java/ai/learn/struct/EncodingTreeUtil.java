package ai.learn.struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading encodings into trees.
 */
public class EncodingTreeUtil {

	private static final Pattern UID = Pattern.compile("\\d+");

	/**
	 * Reads a structure encoding, or a bracket encoding, as StructEncodingTree writes them:
	 * tree = root, then "(" tree ")" per child; a root is a uid (any text without brackets,
	 * trimmed) or "(,)" for none.
	 * 
	 * @throws IllegalArgumentException when the text is no such encoding
	 */
	public static StructEncodingTree parseStructTree(String encoding) {
		int[] pos = { 0 };
		StructEncodingTree tree = readStruct(encoding, pos);
		if (pos[0] != encoding.length()) {
			throw new IllegalArgumentException("Not a structure encoding (at " + pos[0] + "): " + encoding);
		}
		return tree;
	}

	private static StructEncodingTree readStruct(String s, int[] pos) {
		String root;
		if (s.startsWith(StructEncodingTree.NO_ROOT, pos[0])) {
			root = null;
			pos[0] += StructEncodingTree.NO_ROOT.length();
		} else {
			int start = pos[0];
			while (pos[0] < s.length() && s.charAt(pos[0]) != '(' && s.charAt(pos[0]) != ')') {
				pos[0]++;
			}
			root = s.substring(start, pos[0]).trim();
			if (root.isEmpty()) {
				throw new IllegalArgumentException("Not a structure encoding (at " + start + "): " + s);
			}
		}
		List<StructEncodingTree> children = new ArrayList<StructEncodingTree>();
		while (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
			pos[0]++;
			children.add(readStruct(s, pos));
			if (pos[0] >= s.length() || s.charAt(pos[0]) != ')') {
				throw new IllegalArgumentException("Not a structure encoding (at " + pos[0] + "): " + s);
			}
			pos[0]++;
		}
		return new StructEncodingTree(root, children);
	}

	/**
	 * Reads a node encoding as ElementaryEncodingTree and HybridEncodingTree write them: a node is
	 * "(" text ")" (text without brackets, not empty), a hybrid is "(" followed by its two or more
	 * parts and ")". The outer brackets of a hybrid may be left out: "((圣)(地))((古)(塔))" reads as
	 * "(((圣)(地))((古)(塔)))".
	 * 
	 * @throws IllegalArgumentException when the text is no such encoding
	 */
	public static EncodingTree parseNodeTree(String encoding) {
		int[] pos = { 0 };
		List<EncodingTree> trees = new ArrayList<EncodingTree>();
		while (pos[0] < encoding.length()) {
			trees.add(readNode(encoding, pos));
		}
		if (trees.isEmpty()) {
			throw new IllegalArgumentException("Not a node encoding: " + encoding);
		}
		return trees.size() == 1 ? trees.get(0) : new HybridEncodingTree(trees);
	}

	private static EncodingTree readNode(String s, int[] pos) {
		int start = pos[0];
		if (s.charAt(pos[0]) != '(') {
			throw new IllegalArgumentException("Not a node encoding (at " + start + "): " + s);
		}
		pos[0]++;
		if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
			List<EncodingTree> parts = new ArrayList<EncodingTree>();
			while (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
				parts.add(readNode(s, pos));
			}
			if (parts.size() < 2 || pos[0] >= s.length() || s.charAt(pos[0]) != ')') {
				throw new IllegalArgumentException("Not a node encoding (at " + start + "): " + s);
			}
			pos[0]++;
			return new HybridEncodingTree(parts);
		}
		int end = s.indexOf(')', pos[0]);
		int open = s.indexOf('(', pos[0]);
		if (end <= pos[0] || (open >= 0 && open < end)) {
			throw new IllegalArgumentException("Not a node encoding (at " + start + "): " + s);
		}
		String text = s.substring(pos[0], end);
		pos[0] = end + 1;
		return new ElementaryEncodingTree(text);
	}

	/**
	 * The node set of a structure encoding: its uids in ascending order (a uid named twice comes
	 * twice), so that every structure over the same nodes gives the same list.
	 */
	public static List<Integer> encoding2NodeList(String encoding) {
		List<Integer> nodes = new ArrayList<Integer>();
		Matcher m = UID.matcher(encoding);
		while (m.find()) {
			nodes.add(Integer.valueOf(m.group()));
		}
		Collections.sort(nodes);
		return nodes;
	}
}
