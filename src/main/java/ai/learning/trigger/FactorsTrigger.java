/*
 * Implements ITrigger for the factors job using a JSON payload fixed at construction.
 * triggerPooling sends the payload to the knowledge service's pool operation and returns the ids
 * it reports. triggerLearning asks the control service to start factors processing.
 */
package ai.learning.trigger;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;

/**
 * this trigger to control factors job
 */
public class FactorsTrigger implements ITrigger{
	
	/**
	 * Payload for triggerPooling. It is null when the no-argument constructor is used, and it is
	 * sent as it stands.
	 */
	private String json;
	
	
	public FactorsTrigger() {
		this(null);
	}
	
	public FactorsTrigger (String content) {	
		this.json = content;
	}
	
	@Override
	public String triggerPooling() {
		AiServiceCall call = new AiServiceCall();
		String addedIds = null;
		String[] response = call.callWS(AiServiceInfo.WSKngUrl, "addPhrasesToPool", new Object[]{json});
		// The returned ids are the first element of the response array.
		addedIds = response[0];

		return addedIds;
	}

	@Override
	public boolean triggerLearning() {
		boolean result = true;
		AiServiceCall call = new AiServiceCall();
		call.callWS(AiServiceInfo.WSCtlUrl, "startProcessingFactors", new Object[0]);

		return result;
	}

}
