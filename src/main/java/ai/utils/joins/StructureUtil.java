package ai.utils.joins;

import ai.bean.joins.FactorBean;
import ai.dao.joins.BracketDao;
import ai.learn.struct.EncodingTree;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The structures of each dimension and their factors.
 */
public class StructureUtil {

	/**
	 * Every structure of dimension 1 to maxDimension, by dimension: every ordered tree of that many
	 * vertices, without uids (so its encoding is its bracket encoding). Dimension n has
	 * Catalan(n - 1) of them: 1, 1, 2, 5, 14, ... 208012 for 13. Subtrees are shared between the
	 * structures.
	 */
	public static Map<Integer, Collection<StructEncodingTree>> generateStructures(int maxDimension) {
		Map<Integer, Collection<StructEncodingTree>> structures = new LinkedHashMap<Integer, Collection<StructEncodingTree>>();
		// forests.get(m): every sequence of trees with m vertices in all
		List<List<List<StructEncodingTree>>> forests = new ArrayList<List<List<StructEncodingTree>>>();
		List<List<StructEncodingTree>> empty = new ArrayList<List<StructEncodingTree>>();
		empty.add(new ArrayList<StructEncodingTree>());
		forests.add(empty);
		for (int n = 1; n <= maxDimension; n++) {
			// a structure of n vertices: a root over a forest of n - 1 vertices
			List<StructEncodingTree> trees = new ArrayList<StructEncodingTree>();
			for (List<StructEncodingTree> forest : forests.get(n - 1)) {
				trees.add(new StructEncodingTree(null, forest));
			}
			structures.put(n, trees);
			if (n == maxDimension) {
				break;
			}
			// a forest of n vertices: a first tree of j vertices, then a forest of n - j
			List<List<StructEncodingTree>> next = new ArrayList<List<StructEncodingTree>>();
			for (int j = 1; j <= n; j++) {
				for (StructEncodingTree first : structures.get(j)) {
					for (List<StructEncodingTree> rest : forests.get(n - j)) {
						List<StructEncodingTree> forest = new ArrayList<StructEncodingTree>(rest.size() + 1);
						forest.add(first);
						forest.addAll(rest);
						next.add(forest);
					}
				}
			}
			forests.add(next);
		}
		return structures;
	}

	/**
	 * The number of structures over a dimension's nodes in a given order, Catalan(dimension - 1)
	 * (the structures of generateStructures(dimension) of that dimension): 1, 1, 2, 5, 14, ...
	 * 208012 for 13; -1 for a dimension outside 1 to 13.
	 */
	public static long getSubstitutedPerm(int dimension) {
		if (dimension < 1 || dimension > 13) {
			return -1;
		}
		long catalan = 1;
		for (int k = 1; k < dimension; k++) {
			catalan = catalan * 2 * (2 * k - 1) / (k + 1);
		}
		return catalan;
	}

	/**
	 * The factors of the stored structures of the dimension: for every pattern (bracket encoding)
	 * of a proper subtree (a vertex other than the root, with all below it) of one of them, the
	 * share of them that hold it. Empty for dimension 1 and when the dimension has no stored
	 * bracket; a database error is printed and gives an empty list.
	 */
	public static List<FactorBean> generateFactorsFor(int dimension, BracketDao bracketDao) {
		List<FactorBean> factors = new ArrayList<FactorBean>();
		List<String> brackets;
		try {
			brackets = bracketDao.getBrackets(dimension);
		} catch (SQLException e) {
			e.printStackTrace();
			return factors;
		}
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (String bracket : brackets) {
			Set<String> patterns = new HashSet<String>();
			collectSubtrees(EncodingTreeUtil.parseStructTree(bracket), patterns);
			for (String pattern : patterns) {
				Integer count = counts.get(pattern);
				counts.put(pattern, count == null ? 1 : count + 1);
			}
		}
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			factors.add(new FactorBean(dimension, e.getKey(), e.getValue() / (double) brackets.size()));
		}
		return factors;
	}

	/**
	 * The nodes the words may stand for: for each did, in order, its node in nidByDid (as
	 * DictZindex.getNidByDid(List) gives them), each node once; a did without node is left out.
	 */
	public static List<Integer> generatePossibleWords(List<Integer> dids, Map<Integer, Integer> nidByDid) {
		Set<Integer> nodes = new LinkedHashSet<Integer>();
		for (Integer did : dids) {
			Integer nid = nidByDid.get(did);
			if (nid != null) {
				nodes.add(nid);
			}
		}
		return new ArrayList<Integer>(nodes);
	}

	private static void collectSubtrees(EncodingTree tree, Set<String> patterns) {
		for (EncodingTree child : tree.children()) {
			patterns.add(((StructEncodingTree) child).getBracketEncoding());
			collectSubtrees(child, patterns);
		}
	}
}
