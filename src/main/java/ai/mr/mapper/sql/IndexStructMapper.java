/*
 * Mapper that reads one page of structure strings from a frequency table over a connection to the
 * aitmp database. It returns the ids of the structures that name any node uid outside the given
 * set. All of its inputs come from the base mapper's parameter map, which must be filled before
 * myMapping is called.
 */
package ai.mr.mapper.sql;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.StructureFrequencyTable;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class IndexStructMapper extends BaseMapper implements IMapper {
	
	protected String dbFreq = "aitmp";

	protected int priority;

	
	
	//TODO 讓一個 mapper 只需做少數的事。
	@Override
	public List<?> myMapping() {
		
		Integer batchSize  = (Integer) (getParameters().get("CLEAN_BATCH_SIZE"));
		Integer count = (Integer) (getParameters().get("CLEAN_BATCH_INDEX"));
		// The table reads one page through a connection it is given; that connection is opened
		// below and closed by try-with-resources.
		StructureFrequencyTable structureFreqTable = (StructureFrequencyTable) (getParameters().get("STRUCTURE_FREQ_TABLE"));
		Set<Integer> allUids = (Set<Integer>) (getParameters().get("ALL_NODE_UIDS"));
			
		//計算無用結構
		List<Long> toDeletedKid = new ArrayList<>();
		try (IConn conn = new Conn(dbFreq)){
			//取結構
			//TODO 可能要切割
			List<Pair<String, Long>> structs = structureFreqTable.getAllStruct(batchSize, batchSize*count, conn);
			
			//計算
			for(Pair<String, Long> struct:structs) {
				Collection<Integer> structUids = structToUids(struct.getLeft());
				// A structure passes only when every uid it names is in allUids, so one unknown
				// uid marks its id. A structure with no uids always passes, because containsAll of
				// an empty collection is true.
				if(!allUids.containsAll(structUids)) {
					toDeletedKid.add(struct.getRight());
				}
			}
		} catch (SQLException e) {
			// On SQLException the trace is printed and the method returns whatever ids were
			// gathered before the failure, possibly none.
			e.printStackTrace();
		}
		
		return toDeletedKid;
	}
	
	/**
	 * Parentheses become spaces and whitespace runs collapse, so "(12 (3 4))" yields 12, 3, 4. The
	 * leading empty piece is skipped by the length check, and a non-numeric token throws
	 * NumberFormatException.
	 */
	private Collection<Integer> structToUids(String struct) {
		String[] uids = struct.replaceAll("\\(", " ")
				.replaceAll("\\)", " ")
				.replaceAll("\\s+", " ")
				.split(" ");
		List<Integer> result = new ArrayList<>();
		for(String uid:uids) {
			if(uid.trim().length() > 0) {
				result.add(Integer.parseInt(uid));
			}
		}
		return result;
	}
	
	@Override
	public void setPriority(int priority) {
		this.priority = priority;
		
	}

	
	@Override
	public int getPriority() {
		return this.priority;
	}

}
