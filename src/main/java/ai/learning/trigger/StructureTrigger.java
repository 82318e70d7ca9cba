/*
 * Implements ITrigger. Pooling only returns the label "StructureTrigger". Learning calls the
 * control service's structs operation and always reports true.
 */
package ai.learning.trigger;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;

public class StructureTrigger implements ITrigger {

	@Override
	public String triggerPooling() {
		String result = "StructureTrigger";
		return result;
	}

	@Override
	public boolean triggerLearning() {
		boolean result = true;
		AiServiceCall call = new AiServiceCall();
		call.callWS(AiServiceInfo.WSCtlUrl, "startProcessingStructs", new Object[0]);

		return result;
	}

}
