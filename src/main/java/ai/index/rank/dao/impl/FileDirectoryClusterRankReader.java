package ai.index.rank.dao.impl;

import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.cluster.NodeRegion;
import ai.index.rank.dao.ClusterRankDAO;
import ai.utils.struct.BinaryLiftingLCAFinder;
import ai.utils.struct.LCA;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.Tree;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.ujmp.core.Matrix;
import org.ujmp.core.SparseMatrix;

/**
 * The cluster ranks of a category in a folder of plain text files (UTF-8, fields separated by tabs),
 * &lt;dir&gt;/&lt;category&gt;/:
 * <ul>
 * <li>&lt;id&gt;.cluster, one per cluster (ids 1, 2, ...):
 * <pre>
 * nodes	&lt;uid&gt; &lt;uid&gt; ...              the region's nodes, ascending, separated by spaces
 * matrix	&lt;rows&gt;	&lt;columns&gt;
 * &lt;row&gt;	&lt;column&gt;	&lt;value&gt;               one line per entry that is not 0 (row and column from 0)
 * tree	&lt;root&gt;	&lt;edges&gt;                  one block per tree; root left empty for an empty tree
 * &lt;parent&gt;	&lt;child&gt;	&lt;eid&gt;	&lt;weight&gt;     the tree's edges, each parent the root or an earlier child
 * </pre>
 * A tree edge is read back as EdgeData(eid, parent, child, PARENT_TO_CHILD) with the attribute
 * "freq" (a Double) holding the weight.</li>
 * <li>nodes.index: the node -&gt; cluster index, one line "&lt;uid&gt;	&lt;id&gt;" per node, ascending
 * uid.</li>
 * </ul>
 * Lines end with "\n". The index is read when the reader is made and written by close() when save or delete changed it;
 * the cluster files are read at each find and written by save at once. A folder that does not exist
 * reads as one without clusters (save makes it); so does a null category, which has no folder to save to.
 */
public class FileDirectoryClusterRankReader implements ClusterRankDAO {
	static final String CLUSTER_SUFFIX = ".cluster";
	static final String INDEX_FILE = "nodes.index";
	static final String WEIGHT = "freq";

	private final String category;
	private final Path folder;
	/** node uid -> cluster id */
	private final Map<Integer, Integer> index = new HashMap<Integer, Integer>();
	private final TreeSet<Integer> ids = new TreeSet<Integer>();
	private boolean changed = false;

	public FileDirectoryClusterRankReader(Path dir, String category) throws IOException {
		this.category = category;
		this.folder = category == null ? null : folderOf(dir, category);
		if (folder == null || !Files.isDirectory(folder)) {
			return;
		}
		try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*" + CLUSTER_SUFFIX)) {
			for (Path file : files) {
				final String name = file.getFileName().toString();
				try {
					ids.add(Integer.parseInt(name.substring(0, name.length() - CLUSTER_SUFFIX.length())));
				} catch (NumberFormatException e) {
					// not a cluster file
				}
			}
		}
		final Path indexFile = folder.resolve(INDEX_FILE);
		if (Files.exists(indexFile)) {
			try (BufferedReader in = Files.newBufferedReader(indexFile, StandardCharsets.UTF_8)) {
				String line;
				while ((line = in.readLine()) != null) {
					if (!line.isEmpty()) {
						final String[] fields = line.split("\t");
						index.put(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
					}
				}
			} catch (RuntimeException e) {
				throw new IOException("Bad index " + indexFile, e);
			}
		}
	}

	/**
	 * The folder of the category in dir; the category must be a plain name (no separator, not "."
	 * nor "..").
	 */
	static Path folderOf(Path dir, String category) throws IOException {
		final Path folder = dir.resolve(category);
		if (!dir.equals(folder.getParent()) || ".".equals(category) || "..".equals(category)) {
			throw new IOException("Not a category name: " + category);
		}
		return folder;
	}

	public String getCategory() {
		return category;
	}

	public synchronized int save(NodeRegion region, Matrix matrix, Collection<Tree<Integer, EdgeData>> trees)
			throws IOException {
		final int id = ids.isEmpty() ? 1 : ids.last() + 1;
		Files.createDirectories(folder);
		try (BufferedWriter out = Files.newBufferedWriter(clusterFile(id), StandardCharsets.UTF_8)) {
			out.write("nodes\t");
			boolean first = true;
			for (Integer uid : region.getNodes()) {
				out.write((first ? "" : " ") + uid);
				first = false;
			}
			out.write('\n');

			out.write("matrix\t" + matrix.getRowCount() + "\t" + matrix.getColumnCount());
			out.write('\n');
			for (long[] c : matrix.availableCoordinates()) {
				final double value = matrix.getAsDouble(c);
				if (value != 0) {
					out.write(c[0] + "\t" + c[1] + "\t" + value);
					out.write('\n');
				}
			}

			for (Tree<Integer, EdgeData> tree : trees) {
				final Integer root = tree.getRoot();
				out.write("tree\t" + (root == null ? "" : root) + "\t" + tree.getEdgeCount());
				out.write('\n');
				if (root == null) {
					continue;
				}
				// from the root down, so that each parent is placed before its children
				final Deque<Integer> queue = new ArrayDeque<Integer>();
				queue.add(root);
				while (!queue.isEmpty()) {
					final Integer v = queue.poll();
					for (EdgeData edge : tree.getChildEdges(v)) {
						final Integer child = tree.getOpposite(v, edge);
						final Double weight = edge.get(WEIGHT, Double.class);
						out.write(v + "\t" + child + "\t" + edge.getEid() + "\t" + (weight == null ? 0.0 : weight));
						out.write('\n');
						queue.add(child);
					}
				}
			}
		}
		ids.add(id);
		for (Integer uid : region.getNodes()) {
			index.put(uid, id);
		}
		changed = true;
		return id;
	}

	public synchronized Matrix findMatrix(int id) throws IOException {
		final List<String> lines = readCluster(id);
		if (lines == null) {
			return null;
		}
		try {
			final String[] size = lines.get(1).split("\t");
			final Matrix matrix = SparseMatrix.Factory.zeros(Long.parseLong(size[1]), Long.parseLong(size[2]));
			for (int i = 2; i < lines.size() && !lines.get(i).startsWith("tree\t"); i++) {
				final String[] entry = lines.get(i).split("\t");
				matrix.setAsDouble(Double.parseDouble(entry[2]), Long.parseLong(entry[0]), Long.parseLong(entry[1]));
			}
			return matrix;
		} catch (RuntimeException e) {
			throw new IOException("Bad cluster file " + clusterFile(id), e);
		}
	}

	public synchronized int findIdByNode(int uid) {
		final Integer id = index.get(uid);
		return id == null ? -1 : id;
	}

	public synchronized Map<Integer, Matrix> findMatrixByNode(List<Integer> uids) throws IOException {
		final Map<Integer, Matrix> result = new LinkedHashMap<Integer, Matrix>();
		for (Integer uid : uids) {
			final int id = findIdByNode(uid);
			if (id != -1 && !result.containsKey(id)) {
				final Matrix matrix = findMatrix(id);
				if (matrix != null) {
					result.put(id, matrix);
				}
			}
		}
		return result;
	}

	public synchronized void delete(int id) throws IOException {
		if (!ids.remove(id)) {
			return;
		}
		Files.deleteIfExists(clusterFile(id));
		final Iterator<Map.Entry<Integer, Integer>> it = index.entrySet().iterator();
		while (it.hasNext()) {
			if (it.next().getValue() == id) {
				it.remove();
			}
		}
		changed = true;
	}

	public synchronized Tree<Integer, EdgeData> findTree(int id) throws IOException {
		final List<String> lines = readCluster(id);
		if (lines == null) {
			return null;
		}
		try {
			int i = 2;
			while (i < lines.size() && !lines.get(i).startsWith("tree\t")) {
				i++;
			}
			if (i == lines.size()) {
				return null;
			}
			final String[] head = lines.get(i).split("\t", -1);
			final DelegateTree<Integer, EdgeData> tree = new DelegateTree<Integer, EdgeData>();
			if (head[1].isEmpty()) {
				return tree;
			}
			tree.addVertex(Integer.parseInt(head[1]));
			final int edges = Integer.parseInt(head[2]);
			for (int j = 1; j <= edges; j++) {
				final String[] e = lines.get(i + j).split("\t");
				final int parent = Integer.parseInt(e[0]);
				final int child = Integer.parseInt(e[1]);
				final EdgeData edge = new EdgeData(Integer.parseInt(e[2]), parent, child, EdgeDirection.PARENT_TO_CHILD);
				edge.set(WEIGHT, Double.parseDouble(e[3]));
				tree.addChild(edge, parent, child);
			}
			return tree;
		} catch (RuntimeException e) {
			throw new IOException("Bad cluster file " + clusterFile(id), e);
		}
	}

	public LCA<Integer, EdgeData> findLCA(int id) throws IOException {
		final Tree<Integer, EdgeData> tree = findTree(id);
		return tree == null ? null : new BinaryLiftingLCAFinder<Integer, EdgeData>(tree, tree.getRoot());
	}

	/**
	 * Writes the index when save or delete changed it.
	 */
	public synchronized void close() throws IOException {
		if (!changed) {
			return;
		}
		Files.createDirectories(folder);
		try (BufferedWriter out = Files.newBufferedWriter(folder.resolve(INDEX_FILE), StandardCharsets.UTF_8)) {
			for (Map.Entry<Integer, Integer> e : new TreeMap<Integer, Integer>(index).entrySet()) {
				out.write(e.getKey() + "\t" + e.getValue());
				out.write('\n');
			}
		}
		changed = false;
	}

	private Path clusterFile(int id) {
		return folder.resolve(id + CLUSTER_SUFFIX);
	}

	/** The lines of the cluster file id, null when there is no such cluster. */
	private List<String> readCluster(int id) throws IOException {
		if (!ids.contains(id)) {
			return null;
		}
		final List<String> lines = Files.readAllLines(clusterFile(id), StandardCharsets.UTF_8);
		if (lines.size() < 2) {
			throw new IOException("Bad cluster file " + clusterFile(id));
		}
		return lines;
	}
}
