package ai.index.rank.dao;

import ai.edge.impl.EdgeData;
import ai.index.cluster.NodeRegion;
import ai.utils.struct.LCA;

import edu.uci.ics.jung.graph.Tree;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.ujmp.core.Matrix;

/**
 * The cluster ranks of one category: per cluster (ids 1, 2, ...) its region, rank matrix and ranked
 * trees, and which cluster each node is in.
 */
public interface ClusterRankDAO extends Closeable {

	String getCategory();

	/**
	 * Stores the region with its matrix and trees as a new cluster and gives its id; each node of
	 * the region is then found in it (rather than in a cluster it was in before).
	 */
	int save(NodeRegion region, Matrix matrix, Collection<Tree<Integer, EdgeData>> trees) throws IOException;

	/**
	 * The matrix of the cluster id, null when there is no such cluster.
	 */
	Matrix findMatrix(int id) throws IOException;

	/**
	 * The id of the cluster the node uid is in, -1 when it is in none.
	 */
	int findIdByNode(int uid);

	/**
	 * The matrices of the clusters the nodes are in, by cluster id (in the order of the nodes; a
	 * node in no cluster is left out).
	 */
	Map<Integer, Matrix> findMatrixByNode(List<Integer> uids) throws IOException;

	/**
	 * Removes the cluster id and its nodes' entries; nothing when there is no such cluster.
	 */
	void delete(int id) throws IOException;

	/**
	 * The first tree of the cluster id, null when there is no such cluster or it has no tree.
	 */
	Tree<Integer, EdgeData> findTree(int id) throws IOException;

	/**
	 * The lowest common ancestors in findTree(id), null when that is null.
	 */
	LCA<Integer, EdgeData> findLCA(int id) throws IOException;
}
