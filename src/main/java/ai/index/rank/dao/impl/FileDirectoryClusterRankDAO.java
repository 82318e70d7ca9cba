package ai.index.rank.dao.impl;

import ai.edge.impl.EdgeData;
import ai.index.cluster.NodeRegion;
import ai.index.rank.dao.ClusterRankDAO;
import ai.utils.struct.LCA;

import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.ujmp.core.Matrix;

/**
 * Writes the cluster ranks of a category anew, in the format of FileDirectoryClusterRankReader:
 * init() starts an empty folder &lt;dir&gt;/.&lt;category&gt;.&lt;time&gt; that save writes into (and the
 * finds read), and close() puts it in place of &lt;dir&gt;/&lt;category&gt;, whose old files are
 * deleted, so that readers opened before or after see the old or the new clusters, not a part of
 * them. When nothing was saved, close() deletes the new folder and leaves &lt;dir&gt;/&lt;category&gt;
 * as it was.
 */
public class FileDirectoryClusterRankDAO implements ClusterRankDAO {
	private final Path dir;
	private final String category;
	private Path building;
	private FileDirectoryClusterRankReader store;
	private int saved = 0;

	public FileDirectoryClusterRankDAO(Path dir, String category) {
		this.dir = dir;
		this.category = category;
	}

	public FileDirectoryClusterRankDAO init() throws IOException {
		FileDirectoryClusterRankReader.folderOf(dir, category);
		final String name = "." + category + "." + System.nanoTime();
		building = dir.resolve(name);
		Files.createDirectories(building);
		store = new FileDirectoryClusterRankReader(dir, name);
		return this;
	}

	public String getCategory() {
		return category;
	}

	public int save(NodeRegion region, Matrix matrix, Collection<Tree<Integer, EdgeData>> trees) throws IOException {
		final int id = store.save(region, matrix, trees);
		saved++;
		return id;
	}

	public Matrix findMatrix(int id) throws IOException {
		return store.findMatrix(id);
	}

	public int findIdByNode(int uid) {
		return store.findIdByNode(uid);
	}

	public Map<Integer, Matrix> findMatrixByNode(List<Integer> uids) throws IOException {
		return store.findMatrixByNode(uids);
	}

	public void delete(int id) throws IOException {
		store.delete(id);
	}

	public Tree<Integer, EdgeData> findTree(int id) throws IOException {
		return store.findTree(id);
	}

	public LCA<Integer, EdgeData> findLCA(int id) throws IOException {
		return store.findLCA(id);
	}

	public void close() throws IOException {
		if (store == null) {
			return;
		}
		store.close();
		store = null;
		if (saved == 0) {
			FileUtils.deleteDirectory(building.toFile());
			return;
		}
		final Path target = FileDirectoryClusterRankReader.folderOf(dir, category);
		Path old = null;
		if (Files.exists(target)) {
			old = dir.resolve("." + category + ".old" + System.nanoTime());
			Files.move(target, old);
		}
		Files.move(building, target);
		if (old != null) {
			FileUtils.deleteDirectory(old.toFile());
		}
	}
}
