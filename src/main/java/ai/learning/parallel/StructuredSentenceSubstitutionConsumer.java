package ai.learning.parallel;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.keywords.SubstitutionUtil;
import ai.learn.struct.EncodingTree;
import ai.learn.struct.StructEncodingTree;
import ai.learning.text.SubstitutionString;
import ai.mr.pipeline.Consumer;
import ai.utils.joins.StructureUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Learns the structures of sentences whose nodes are substituted
 * (StructuredSentenceSubstitutionProducer) into the structure frequency table.
 * <p>
 * The nodes of a sentence are its uids, each once, in the order of the text; a sentence of 2 to
 * MAX_DIMENSION nodes adds 1 to the table, shared among the structures over its nodes that read
 * them in the order of the text (vertex before children, children in order: one structure per
 * shape of that dimension). The share of a structure is proportional to the product of the factors
 * (FactorsDao, keys "&lt;dimension&gt;:&lt;pattern&gt;") of the distinct patterns (bracket encodings) of
 * its proper subtrees, a pattern without factor counting 1. Structures are written with the
 * children of each vertex in ascending uid order, as the local-tree finders write them. Each
 * sentence is written at once, in one transaction on the temporary database. Safe for several
 * threads.
 * </p>
 */
public class StructuredSentenceSubstitutionConsumer implements Consumer<SubstitutionString> {

	/** The most nodes of a sentence whose structures are learnt. */
	public static final int MAX_DIMENSION = 8;

	/** The shapes of each dimension up to MAX_DIMENSION. */
	private static final Map<Integer, Collection<StructEncodingTree>> SHAPES = StructureUtil.generateStructures(MAX_DIMENSION);

	protected String dbFreq = AiGlobalDB.temporaryDB;

	private final IndexedFrequencyTable<Double> structFreq;
	private final FactorsDao factorsDao;

	public StructuredSentenceSubstitutionConsumer(IndexedFrequencyTable<Double> structFreq, FactorsDao factorsDao) {
		this.structFreq = structFreq;
		this.factorsDao = factorsDao;
	}

	public void init() {
	}

	public void cleanup() {
	}

	@Override
	public void consume(SubstitutionString sentence) throws Exception {
		List<Integer> nodes = new ArrayList<Integer>();
		for (Integer uid : SubstitutionUtil.substitutedStringtoUidList(sentence)) {
			if (!nodes.contains(uid)) {
				nodes.add(uid);
			}
		}
		if (nodes.size() < 2 || nodes.size() > MAX_DIMENSION) {
			return;
		}
		Map<String, Double> shares = structuresOf(nodes, factorsDao);
		IConn conn = new Conn(dbFreq);
		try {
			conn.setAutoCommit(false);
			structFreq.incrementTableWithIdx(shares, conn);
			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			conn.close();
		}
	}

	/**
	 * The structures over the nodes (2 to MAX_DIMENSION, in the order of the text) as described for
	 * the class: encoding -&gt; share, the shares adding up to 1.
	 */
	public static Map<String, Double> structuresOf(List<Integer> nodes, FactorsDao factorsDao) {
		int n = nodes.size();
		List<StructEncodingTree> shapes = new ArrayList<StructEncodingTree>(SHAPES.get(n));
		List<Set<String>> patterns = new ArrayList<Set<String>>();
		Set<String> keys = new HashSet<String>();
		for (StructEncodingTree shape : shapes) {
			Set<String> p = new HashSet<String>();
			collectPatterns(shape, n, p);
			patterns.add(p);
			keys.addAll(p);
		}
		Map<String, Double> factors = factorsDao.getFactors(keys);

		Map<String, Double> weights = new LinkedHashMap<String, Double>();
		double total = 0;
		for (int i = 0; i < shapes.size(); i++) {
			double weight = 1;
			for (String key : patterns.get(i)) {
				Double factor = factors.get(key);
				weight *= factor == null ? 1 : factor;
			}
			List<Integer> parents = new ArrayList<Integer>();
			label(shapes.get(i), -1, parents);
			weights.put(encode(nodes, parents), weight);
			total += weight;
		}
		Map<String, Double> shares = new LinkedHashMap<String, Double>();
		for (Map.Entry<String, Double> e : weights.entrySet()) {
			shares.put(e.getKey(), total > 0 ? e.getValue() / total : 1.0 / weights.size());
		}
		return shares;
	}

	/** The factor keys of the patterns of the proper subtrees of the shape. */
	private static void collectPatterns(EncodingTree shape, int dimension, Set<String> keys) {
		for (EncodingTree child : shape.children()) {
			keys.add(dimension + ":" + ((StructEncodingTree) child).getBracketEncoding());
			collectPatterns(child, dimension, keys);
		}
	}

	/** The index of each vertex's parent (-1 for the root), vertices in pre-order. */
	private static void label(EncodingTree shape, int parent, List<Integer> parents) {
		int index = parents.size();
		parents.add(parent);
		for (EncodingTree child : shape.children()) {
			label(child, index, parents);
		}
	}

	/** The encoding of the tree over the uids by parent indexes, children in ascending uid order. */
	private static String encode(List<Integer> uids, List<Integer> parents) {
		Map<Integer, List<Integer>> children = new HashMap<Integer, List<Integer>>();
		int root = -1;
		for (int i = 0; i < uids.size(); i++) {
			if (parents.get(i) == -1) {
				root = uids.get(i);
			} else {
				children.computeIfAbsent(uids.get(parents.get(i)), k -> new ArrayList<Integer>()).add(uids.get(i));
			}
		}
		return build(root, children).getEncoding();
	}

	private static StructEncodingTree build(int uid, Map<Integer, List<Integer>> children) {
		List<Integer> list = new ArrayList<Integer>(children.getOrDefault(uid, new ArrayList<Integer>()));
		list.sort(null);
		List<StructEncodingTree> subtrees = new ArrayList<StructEncodingTree>();
		for (Integer child : list) {
			subtrees.add(build(child, children));
		}
		return new StructEncodingTree(String.valueOf(uid), subtrees);
	}
}
