package ai.seq.mr.mapper;

import ai.learning.LearningBean;
import ai.learning.seq.SequenceBeanLearning;
import ai.mr.mapper.BaseMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One learning phase for one sequence: LR.learn(SQ, A, W, WT). Parameters: SQ the beans, LR the
 * SequenceBeanLearning, A the approach (phase), W the window (DEFAULT_WINDOW when not given), WT the
 * int[] weights (none when not given).
 */
public class SequenceMapper<T> extends BaseMapper {

	/** The window of the analysis (CurveProcess's slide window). */
	private static final int DEFAULT_WINDOW = 13;

	@SuppressWarnings("unchecked")
	@Override
	public List<?> myMapping() {
		Map<String, Object> parameters = getParameters();
		List<LearningBean<T>> sq = (List<LearningBean<T>>) parameters.get("SQ");
		SequenceBeanLearning<T> lr = (SequenceBeanLearning<T>) parameters.get("LR");
		int approach = (Integer) parameters.get("A");
		Integer window = (Integer) parameters.get("W");
		int[] weights = (int[]) parameters.get("WT");
		List<Object> result = new ArrayList<Object>();
		result.add(lr.learn(sq, approach, window == null ? DEFAULT_WINDOW : window, weights == null ? new int[0] : weights));
		return result;
	}
}
