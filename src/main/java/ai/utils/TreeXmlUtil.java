package ai.utils;

import ai.learn.struct.EncodingTreeUtil;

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
}
