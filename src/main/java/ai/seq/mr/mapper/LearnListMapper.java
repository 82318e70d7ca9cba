package ai.seq.mr.mapper;

import ai.learning.LearningBean;
import ai.learning.seq.SequenceBeanLearning;
import ai.mr.mapper.BaseMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Remembers one fragment: clazz.rembPureNode(frag, factor). Parameters: frag the beans, factor its
 * weight (a number as a String), clazz the SequenceBeanLearning, idlist the List&lt;Long&gt; the
 * fragment's id is added to. A database error stops the mapper (the container prints it).
 */
public class LearnListMapper<T> extends BaseMapper {

	@SuppressWarnings("unchecked")
	@Override
	public List<?> myMapping() {
		Map<String, Object> parameters = getParameters();
		List<LearningBean<T>> frag = (List<LearningBean<T>>) parameters.get("frag");
		double factor = Double.parseDouble((String) parameters.get("factor"));
		List<Long> idList = (List<Long>) parameters.get("idlist");
		SequenceBeanLearning<T> learner = (SequenceBeanLearning<T>) parameters.get("clazz");
		try {
			long id = learner.rembPureNode(frag, factor);
			idList.add(id);
			List<Long> result = new ArrayList<Long>();
			result.add(id);
			return result;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
