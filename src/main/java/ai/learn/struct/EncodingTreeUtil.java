package ai.learn.struct;

import ai.dao.joins.StructBracketDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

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
	 * The node encodings read by parseNodeTree, in the given order; an encoding that cannot be read
	 * is reported and left out.
	 */
	public static Collection<EncodingTree> parseAsNodeEncodingTrees(Collection<String> encodings) {
		List<EncodingTree> trees = new ArrayList<EncodingTree>();
		for (String encoding : encodings) {
			try {
				trees.add(parseNodeTree(encoding));
			} catch (IllegalArgumentException e) {
				System.out.println("[DEBUG] Not a node encoding: " + encoding);
			}
		}
		return trees;
	}

	/**
	 * uid -&gt; node encoding read by parseNodeTree, for each entry (uid as a decimal string -&gt;
	 * encoding), in the map's order; an entry whose key is no integer or whose encoding cannot be
	 * read is reported and left out.
	 */
	public static Map<Integer, EncodingTree> parseAsNodeEncodingTrees(Map<String, String> encodings) {
		Map<Integer, EncodingTree> trees = new LinkedHashMap<Integer, EncodingTree>();
		for (Map.Entry<String, String> e : encodings.entrySet()) {
			try {
				trees.put(Integer.valueOf(e.getKey().trim()), parseNodeTree(e.getValue()));
			} catch (IllegalArgumentException ex) {
				System.out.println("[DEBUG] Not a uid and node encoding: " + e.getKey() + " -> " + e.getValue());
			}
		}
		return trees;
	}

	/**
	 * (full text, structure read by parseStructTree) for each entry (full text -&gt; structure
	 * encoding), in the map's order; an entry whose encoding cannot be read is reported and left out.
	 */
	public static Collection<Pair<String, StructEncodingTree>> parseAsStructEncodingTrees(Map<String, String> encodings) {
		List<Pair<String, StructEncodingTree>> trees = new ArrayList<Pair<String, StructEncodingTree>>();
		for (Map.Entry<String, String> e : encodings.entrySet()) {
			try {
				trees.add(new ImmutablePair<String, StructEncodingTree>(e.getKey(), parseStructTree(e.getValue())));
			} catch (IllegalArgumentException ex) {
				System.out.println("[DEBUG] Not a structure encoding: " + e.getValue());
			}
		}
		return trees;
	}

	/**
	 * The id of the tree's bracket (its bracket encoding) in ai_util_struct_brackets
	 * (StructBracketDao); 0, a StructureDictEntry's "none", when it is not stored or the query fails
	 * (printed).
	 */
	public static int getBracketId(StructEncodingTree tree) {
		try {
			int id = new StructBracketDao().findByBracket(tree.getBracketEncoding());
			return id < 0 ? 0 : id;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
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
