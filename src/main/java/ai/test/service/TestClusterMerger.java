/*
 * Loads the node ids of one category, merges them into regions with the shared NodeRegionMerger,
 * and, when the debug flag is set, checks and reports the result. The Proxool pool is configured
 * first, before any repository query. verifyMerge gates the report: if it fails, nothing more is
 * printed. The report then lists sorted cluster sizes, single-node regions with their vertex
 * names, small clusters and large clusters.
 */
package ai.test.service;

import ai.dao.store.NodeRepository;
import ai.index.cluster.NodeRegion;
import ai.index.cluster.NodeRegionMerger;
import ai.index.cluster.NodeRegionMergers;
import ai.index.subindex.impl.SubAspect;
import ai.utils.AiGlobal;
import ai.vertex.BaseVertex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

public class TestClusterMerger {
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	private static boolean _DEBUG_4 = false;
	private static boolean _DEBUG_5 = false;
	

	private static String _CATEGORY;
	
	
	static{
		_DEBUG_1 = true;
		
		// The category is the fourth entry of AiGlobal._CATEGORIES.
		_CATEGORY = AiGlobal._CATEGORIES[3];
		
	}
	
	private static final boolean SMA_ALL_DATA = true;
	
	public static void main (String[] args) throws IOException{
		initProxool();
		
		List<Integer> nodeList = new ArrayList<Integer>();
		
		nodeList.addAll(new NodeRepository().findNodesByCategory(_CATEGORY));
		
		if(_DEBUG_1){
			System.out.println(String.format("[Debug] Going to cluster: %d nodes",nodeList.size()));
		}
		
		NodeRegionMerger merger = NodeRegionMergers.getMerger();
		
		Collection<NodeRegion> result = merger.merge(nodeList);
		
		if(_DEBUG_1){
			NodeRepository nodeRepo = new NodeRepository();
			System.out.println(String.format("[Debug] Finished with %d Clusters.",result.size()));
			
			/**
			 * Verification.
			 */
			if(!verifyMerge(result,nodeList)){
				// A failed check ends main here, so no size report is printed.
				return;
			}
			
			List<Integer> sizes = new ArrayList<>();
			int sum = 0;
			// Sum counts every member of every region. If regions overlap or drop nodes, it
			// differs from nodeList.size(). For example, 10 input nodes in regions of 6 and 5 give
			// 11.
			for(NodeRegion nd:result){
				sizes.add(nd.getNodes().size());
				sum += nd.getNodes().size();
			}
			
			Collections.sort(sizes);
			System.out.println("Cluster Size: ");
			System.out.println(sizes);
			System.out.println(String.format("Sum: %d",sum));
			
			System.out.println("\nSingle Nodes\n");
			
			for(NodeRegion nd:result){
				if(nd.getNodes().size() == 1){
					System.out.println(nd);
					System.out.println("Neighbors:"+nd.getNeighbors());
					System.out.print("Name:");
					try {
						BaseVertex vertex = nodeRepo.getVertex(nd.getNodes().iterator().next());
						System.out.println(vertex.getName());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			System.out.println("\nSmall Clusters:\n");
			for(NodeRegion nd:result){
				// Clusters of 2 to 99 nodes count as small. Sizes from 100 to 1999 appear in
				// neither the small nor the large section.
				if(nd.getNodes().size() < 100 && nd.getNodes().size() > 1){
					System.out.println(nd);
					System.out.println("Neighbor Size:" + nd.getNeighbors().size());
				}
			}
			
			
			System.out.println("\nLarge Clusters:\n");
			for(NodeRegion nd:result){
				if(nd.getNodes().size() >= 2000){
					System.out.println(nd);
					System.out.println("Neighbor Size:" + nd.getNeighbors().size());
				}
			}
		}
	}
	
	/**
	 * Each region passes only if the neighbors of its members, restricted to the input nodes, are
	 * exactly its own nodes. Example: region {1,2}, where 1 has neighbors {2,5} and 2 has {1},
	 * with 5 among the inputs, gives {1,2,5}. Its size 3 is not 2, so it fails. Single-node
	 * regions are never reported as failures.
	 */
	private static boolean verifyMerge(Collection<NodeRegion> regions,Collection<Integer> limit){
		SubAspect asp = new SubAspect ();
		// Copying into a HashSet makes the membership tests in retainAll hash lookups.
		limit = new HashSet<>(limit);
		
		for(NodeRegion r:regions){
			Set<Integer> neighbors = new HashSet<>();
			for(Integer m:r.getNodes()){
				neighbors.addAll(asp.getNeighborsById(m));
			}
			
			neighbors.retainAll(limit);
			
			if(!neighbors.containsAll(r.getNodes()) || neighbors.size() != r.getNodes().size()){
				if(r.getNodes().size() != 1){
					System.out.println(String.format("Failed to verify: %s",r.getNodes()));
					System.out.println("Neighbors:"+neighbors);
					return false;
				}
			}
		}
		return true;
	}
	
	public static void initProxool(){
		try {
			// A ProxoolException is only printed, so main carries on with an unconfigured pool.
			JAXPConfigurator.configure("WebRoot/WEB-INF/proxool.xml", false);
		} catch (ProxoolException e) {
			e.printStackTrace();
		}
		
	}
}
