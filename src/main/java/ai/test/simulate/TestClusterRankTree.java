/*
 * Walks the stored cluster trees of the "smarthc" category, numbered upward from 1 until the
 * reader returns null. For each tree it prints its weak-component sizes, the lowest common
 * ancestor folded over all of its vertices, and its root. Cluster ids where the fold reaches null
 * are collected and printed at the end.
 */
package ai.test.simulate;

import ai.edge.impl.EdgeData;
import ai.index.rank.dao.ClusterRankDAO;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.simulate.AiGlobalSim;
import ai.utils.struct.LCA;

import edu.uci.ics.jung.algorithms.cluster.WeakComponentClusterer;
import edu.uci.ics.jung.graph.Tree;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TestClusterRankTree {
	public static void main(String[] argv){
		// try-with-resources closes the reader on every exit, including when a lookup throws
		// IOException.
		try(ClusterRankDAO reader =
				new FileDirectoryClusterRankReader(Paths.get(AiGlobalSim.CLUSTER_RANK_FILE_DIR), "smarthc");){
			int i = 1;
			Collection<Integer> problematic = new HashSet<>();
			// findTree runs twice per cluster, once here as the loop test and again below; ids
			// must be contiguous, because the first missing id ends the scan.
			while(reader.findTree(i) != null){
				System.out.println("Cluster: " + i);
				Tree<Integer, EdgeData> tree = reader.findTree(i);
				WeakComponentClusterer<Integer, EdgeData> weakComponents = new WeakComponentClusterer<>();
				Collection<Set<Integer>> clusters = weakComponents.transform(tree);
				for (Set<Integer> s: clusters) {
					System.out.println(s.size());
				}
				LCA<Integer, EdgeData> lca = reader.findLCA(i);
				List<Integer> nodes = new ArrayList<>(tree.getVertices());
				// The fold computes LCA(LCA(a, b), c) and so on over all vertices; since the root
				// is itself a vertex, a single rooted tree ends the fold at the root, which the
				// two printed lines let you compare. An empty tree makes get(0) throw.
				Integer ancestor = nodes.get(0);
				for (int j = 1; j < nodes.size(); j++) {
					ancestor = lca.getLCA(ancestor, nodes.get(j));
					// Once the ancestor is null, further queries have no starting vertex, so the
					// cluster id is recorded and the fold stops; the next line then prints null.
					if (ancestor == null) {
						System.out.println("encountered problematic");
						problematic.add(i);
						break;
					}
				}
				System.out.println("ancestor: " + ancestor);
				System.out.println("root: " + tree.getRoot());
				i = i + 1;
			}
			
			System.out.println(problematic);
			
		} catch(IOException e){
			e.printStackTrace();
		}
	}
}
