/*
 * Expands a graph node by one level. For each neighbor of the NODE parameter, it asks AspectInfo
 * for that neighbor's own neighbors, passing the node's parent id, NODE_LIST and ASPECT_NAME_MAP.
 * It wraps the result in a GraphNode at level INDEX_I and appends it to the caller's RESULT list.
 * Output comes back only through that list, and myMapping returns null.
 */
package ai.mr.mapper.basic;

import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.ui.AspectInfo;
import ai.ui.GraphNode;
import ai.ui.Node;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class NodeNeighborMapper extends BaseMapper implements IMapper{

	protected int priority = 0;

	@Override
	public List<?> myMapping() {
		GraphNode node = (GraphNode)this.getParameters().get("NODE");
		List<GraphNode> result =  (List<GraphNode>)this.getParameters().get("RESULT"); 
		Set<Integer> nodeIDSet =  (Set<Integer>)this.getParameters().get("NODE_LIST"); 
		Map<Integer,String> aspectNameMap = (Map<Integer,String>)this.getParameters().get("ASPECT_NAME_MAP"); 
		Integer i = (Integer) this.getParameters().get("INDEX_I"); 
		Integer thick = (Integer) this.getParameters().get("THICK"); 

		AspectInfo pci = new AspectInfo();
		// One new GraphNode is added to RESULT for each neighbor listed here.
		List<Node> childNodes = node.getNeighborNodes();
		for(Node childNode:childNodes){
			int nodeID = childNode.getNid();
			//遍历下一层时排除需要去掉的isA关系指向的节点
			List<Node> neighborNodes = pci.getNeighborsByID(nodeID, node.getParentNid(),nodeIDSet,aspectNameMap);
			GraphNode graphNode = new GraphNode(nodeID, i, neighborNodes);
    		
	    	// Only nodes at the depth given by THICK get a leaf count, which equals the number of
	    	// neighbors found for them.
	    	if (i == thick) {
	    		graphNode.setLeafCount(graphNode.getNeighborNodes().size());
	    	}
	    	result.add(graphNode);
	    }
		return null;
	} 
}
