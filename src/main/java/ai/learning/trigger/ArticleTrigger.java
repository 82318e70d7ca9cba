/*
 * Implements ITrigger. Pooling does no work and returns the fixed label "ArticleTrigger". Learning
 * makes one call to the control service's article operation and always reports true.
 */
package ai.learning.trigger;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;

public class ArticleTrigger implements ITrigger {

	@Override
	public String triggerPooling() {
		String result = "ArticleTrigger";
		return result;
	}

	@Override
	public boolean triggerLearning() {
		boolean result = true;
		AiServiceCall call = new AiServiceCall();
		call.callWS(AiServiceInfo.WSCtlUrl, "startProcessingArticle", new Object[0]);
		return result;
	}


}
