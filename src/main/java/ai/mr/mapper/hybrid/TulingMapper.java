package ai.mr.mapper.hybrid;

import ai.mr.IMapper;
import ai.mr.mapper.BaseMapper;
import ai.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import weixin.tools.TulingThread;

/**
 * TulingMapper
 * <p>
 * Answer channel 4 of KnowledgeService: hands the question (params "original", joined by a line break; asker
 * "sessionId") to the running TulingThread and waits for the robot's answer. Returns [answer, priority]; when
 * the robot gives no answer in time the answer is null and the priority 0.
 * </p>
 */
public class TulingMapper extends BaseMapper implements IMapper {

	/** How long (s) the mapper waits for the robot. */
	private static final int WAIT_SECONDS = 15;

	@SuppressWarnings("unchecked")
	@Override
	public List<?> myMapping() {
		Map<String, Object> params = getParameters();
		Collection<String> questions = (Collection<String>) params.get("original");
		String sessionId = (String) params.get("sessionId");

		String answer = null;
		String question = String.join("\n", questions);
		if (!StringUtils.isEmpty(question)) {
			try {
				answer = TulingThread.ask(question, sessionId).get(WAIT_SECONDS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException | TimeoutException e) {
				System.err.println("[TulingMapper] no answer from the robot: " + e);
			}
		}
		if (StringUtils.isEmpty(answer)) {
			answer = null;
			setPriority(0);
		}
		List<Object> result = new ArrayList<>();
		result.add(answer);
		result.add(getPriority());
		return result;
	}
}
