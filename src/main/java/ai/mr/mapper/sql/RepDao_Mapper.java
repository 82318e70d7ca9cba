/*
 * Mapper that takes three lists from its parameter map, under indexList, KList and countList, and
 * saves them in one DAO call.
 */
package ai.mr.mapper.sql;

import ai.learning.bean.NormalizableBean;
import ai.learning.dao.DelegationDao;
import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class RepDao_Mapper extends BaseMapper implements IMapper {
	protected int priority;
	/**
	 * Static, so every instance and thread of this mapper shares this one DAO.
	 */
	protected static DelegationDao<NormalizableBean> deleDao = new DelegationDao<>();
	@Override
	public List<?> myMapping() {
		
		List<?> result = null;
		Map<String, ?> parameters = getParameters();
		// The casts are unchecked, so a parameter holding the wrong element type is not caught
		// here.
		List<Long> repIdxList = (List<Long>) parameters.get("indexList");
		List<NormalizableBean> repKList = (List<NormalizableBean>) parameters.get("KList");
		List<Integer> repCntList = (List<Integer>) parameters.get("countList");

		try {
			deleDao.save2DB(repIdxList, repKList, repCntList);
		} catch (SQLException e) {
			// The caller (DgtDaoThread) learns of the failure instead of taking the rows as saved.
			throw new IllegalStateException(e);
		}
		// Always null on success, because this mapper only writes and produces no output list.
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
