/*
 * Implements ITrigger. Pooling only returns the label "VerticesTrigger". Learning calls the
 * control service's nodes operation and always reports true.
 */
package ai.learning.trigger;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;

public class VerticesTrigger implements ITrigger {

	@Override
	public String triggerPooling() {
		String result = "VerticesTrigger";
		return result;
	}

	@Override
	public boolean triggerLearning() {
		boolean result = true;
		AiServiceCall call = new AiServiceCall();
		call.callWS(AiServiceInfo.WSCtlUrl, "startProcessingNodes", new Object[0]);

		return result;
	}

}
