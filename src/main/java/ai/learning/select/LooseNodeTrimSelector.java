package ai.learning.select;

import ai.aspect.BaseAspect;
import ai.dao.store.EdgeRepository;
import ai.edge.BaseEdge;
import ai.keywords.SubstitutionUtil;
import ai.learn.struct.EncodingTree;
import ai.learn.struct.EncodingTreeUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Trims what the other encodings of a text made and the chosen one (the master) does not have,
 * loosely: only hybrids are deleted, never plain nodes. A vertex of an encoding is its text (the
 * encoding without brackets, as TreeProcess names it), found in the graph by the node hash
 * (SubstitutionUtil.lookupByPlainText); a vertex not found there is passed over.
 * <ul>
 * <li>vertices: each hybrid of an option whose text is no vertex text of the master;</li>
 * <li>edges: each edge, of every aspect, from a hybrid of an option to one of its parts where the
 * master has no such hybrid-part pair (by text) and neither end is deleted as a vertex (the edges of
 * deleted vertices go with them).</li>
 * </ul>
 */
public class LooseNodeTrimSelector implements NodeTrimSelector {
	private final Set<String> masterTexts = new HashSet<String>();
	private final Set<Pair<String, String>> masterPairs = new HashSet<Pair<String, String>>();
	private final EdgeRepository edgeRepo;

	public LooseNodeTrimSelector(EncodingTree master, EdgeRepository edgeRepo) {
		this.edgeRepo = edgeRepo;
		collect(master, masterTexts, masterPairs);
	}

	@Override
	public Pair<Collection<Integer>, Collection<Integer>> filter(Collection<String> options) {
		final Set<Integer> nodes = new LinkedHashSet<Integer>();
		final Set<Integer> edges = new LinkedHashSet<Integer>();
		for (String option : options) {
			final EncodingTree tree;
			try {
				tree = EncodingTreeUtil.parseNodeTree(option);
			} catch (IllegalArgumentException e) {
				System.out.println("[DEBUG] Not a node encoding: " + option);
				continue;
			}
			final Set<String> texts = new HashSet<String>();
			final Set<Pair<String, String>> pairs = new LinkedHashSet<Pair<String, String>>();
			collect(tree, texts, pairs);

			final Set<String> dropped = new HashSet<String>();
			for (Pair<String, String> pair : pairs) {
				// every hybrid is the parent of a pair
				if (!masterTexts.contains(pair.getLeft()) && dropped.add(pair.getLeft())) {
					final Integer uid = lookup(pair.getLeft());
					if (null != uid) {
						nodes.add(uid);
					}
				}
			}
			for (Pair<String, String> pair : pairs) {
				if (masterPairs.contains(pair) || dropped.contains(pair.getLeft()) || dropped.contains(pair.getRight())) {
					continue;
				}
				final Integer parent = lookup(pair.getLeft());
				final Integer child = lookup(pair.getRight());
				if (null == parent || null == child) {
					continue;
				}
				for (BaseEdge edge : edgeRepo.edgesRelating(parent)) {
					final BaseAspect aspect = (BaseAspect) edge;
					if (aspect.getParentUid() == parent && aspect.getChildUid() == child) {
						edges.add(aspect.getUid());
					}
				}
			}
		}
		return new ImmutablePair<Collection<Integer>, Collection<Integer>>(nodes, edges);
	}

	/** The texts of the vertices of the tree, and (hybrid text, part text) of each of its parts. */
	private static void collect(EncodingTree tree, Set<String> texts, Set<Pair<String, String>> pairs) {
		final String text = text(tree);
		texts.add(text);
		for (EncodingTree part : tree.children()) {
			pairs.add(Pair.of(text, text(part)));
			collect(part, texts, pairs);
		}
	}

	private static String text(EncodingTree tree) {
		return tree.getEncoding().replace("(", "").replace(")", "");
	}

	private static Integer lookup(String text) {
		return SubstitutionUtil.lookupByPlainText(text).get(text);
	}
}
