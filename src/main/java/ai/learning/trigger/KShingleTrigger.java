/*
 * Implements ITrigger for the shingle job. triggerPooling calls start() on an AiPoolDaoMapper
 * built from the stored content, parts and source, but only when the content has non-blank text.
 * triggerLearning asks the control service to start shingle processing. Both methods return fixed
 * results whatever the outcome.
 */
package ai.learning.trigger;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;
import ai.mr.mapper.sql.AiPoolDaoMapper;
import ai.utils.StringUtils;

import java.util.Collection;

/**
 * this trigger to control shingle job
 */
public class KShingleTrigger implements ITrigger {

	private String content;
	private String source;
	private Collection<String> parts;

	public KShingleTrigger() {
		this(null,null,null);
	}
	
	public KShingleTrigger (String content, Collection<String> parts, String source) {
		this.content = content;
		this.parts = parts;
		this.source = source;
	}
	
	@Override
	public String triggerPooling() {
		String result = "KShingleTrigger";
		// Null or whitespace-only content skips the pooling work, and the label is returned either
		// way.
		if (content != null && !StringUtils.isEmpty(content.trim())) {
			new AiPoolDaoMapper(content, parts, source).start();
		}
		return result;
	}

	@Override
	public boolean triggerLearning() {
		boolean result = true;
		AiServiceCall call = new AiServiceCall();
		call.callWS(AiServiceInfo.WSCtlUrl, "startProcessingShingles", new Object[0]);

		return result;
	}

}
