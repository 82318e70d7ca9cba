/*
 * A command-line wrapper that moves the listed node ids from the source table id to the target
 * table id through NodeRepository.nodeMigrate.
 */
package ai.client.migrate;

import ai.dao.store.NodeRepository;
import ai.utils.StringUtils;

import java.util.List;

public class MigrateSubIndex {
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	static {
		_DEBUG_1 = true;
	}
	
	private static NodeRepository nodeRepository = new NodeRepository();
	
	public static void main(String[] argv) {
		// Format: 
		// MigrateSubIndex <Source Table ID> <Target Table ID> '17,32,43,56'
		int srcTableId = Integer.valueOf(argv[0]);
		// Missing arguments throw ArrayIndexOutOfBoundsException, and non-numeric ids throw
		// NumberFormatException from Integer.valueOf.
		int targetTableId = Integer.valueOf(argv[1]);
		List<Integer> idList = idToIntList(argv[2]);
		nodeRepository.nodeMigrate(srcTableId, targetTableId, idList);
	}
	
	private static List<Integer> idToIntList(String ids) {
		return StringUtils.id2IntList(ids);
	}
}
