/*
 * Drives the file-based cluster-rank store. main runs only testInit, which takes exactly one
 * category argument and runs ClusterRankInit over the cluster-rank directory. testRead saves a
 * region of nodes 1 to 10 with a matrix and an empty tree, then looks them up by node, deletes by
 * id, saves again and closes. It then reopens a reader on a relative "test" directory to save and
 * read there, and always deletes that directory at the end.
 */
package ai.test.learn;

import ai.client.migrate.ClusterRankInit;
import ai.edge.impl.EdgeData;
import ai.index.cluster.NodeRegion;
import ai.index.rank.dao.impl.FileDirectoryClusterRankReader;
import ai.utils.AiGlobal;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.Tree;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.ujmp.core.DenseMatrix;
import org.ujmp.core.Matrix;

public class TestClusterFileDAO {
	private static String _MAPDIR=AiGlobal.CLUSTER_RANK_FILE_DIR;
	/**
	 * Fourth entry of the category table, used only by testRead.
	 */
	private static String _CATEGORY = AiGlobal._CATEGORIES[3];
	public static void main(String[] argv){
		testInit(argv);
	}
	
	public static void testRead(String[] argv){
		final String URI = "test";
		
		try{
			FileDirectoryClusterRankReader dao = new FileDirectoryClusterRankReader(
					Paths.get(_MAPDIR),_CATEGORY);
		
			// A 1x10 matrix with every cell set to 1.
			Matrix test = DenseMatrix.Factory.fill(1,new long[]{1,10});
			Tree<Integer, EdgeData> test12 = new DelegateTree<Integer, EdgeData>();
			Collection<Tree<Integer, EdgeData>> test2 = new ArrayList<Tree<Integer, EdgeData>>();
			test2.add(test12);
			
			Set<Integer> nodes = new HashSet<Integer>();
			nodes.addAll(Arrays.asList(1,2,3,4,5,6,7,8,9,10));
			
			NodeRegion nr = new NodeRegion(nodes);
			dao.save(nr, test, test2);
			// Looks up the region id that holds node 2 and prints its matrix.
			System.out.println(dao.findMatrix(dao.findIdByNode(2)));
			
			System.out.println(dao.findMatrixByNode(Arrays.asList(1,3)));
			
			dao.delete(dao.findIdByNode(2));
			// After the delete, this shows what id 1 still returns.
			System.out.println(dao.findMatrix(1));
			dao.save(nr, test, test2);
			dao.close();
			
		    // This reader works under the relative path "test", the only directory the finally
		    // block removes, so data saved under _MAPDIR stays.
		    dao = new FileDirectoryClusterRankReader(Paths.get(URI),_CATEGORY);
			System.out.println(dao.findMatrix(2));
			
			dao.save(nr, test, test2);
			
			System.out.println(dao.findMatrix(2));
			System.out.println(dao.findMatrix(3));
			
			dao.close();
			
		}catch(IOException ioe){
			ioe.printStackTrace();
		}finally{
			try {
				FileUtils.deleteDirectory(new File(URI));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void testInit(String[] argv){
		// With no argument or more than one, only the usage line is printed and nothing is
		// initialized.
		if(argv.length != 1){
			System.out.println("ClusterRankInit <category>");
			return;
		}
		String category=argv[0];
		ClusterRankInit cri = new ClusterRankInit();
		cri.init(_MAPDIR,category);
	}

}
