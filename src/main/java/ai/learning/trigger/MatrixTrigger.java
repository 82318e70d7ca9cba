/*
 * Implements ITrigger, with learning chosen by mtype. A value of 1 calls the control service's
 * matrix operation with the category. A value of 2 runs a batch from the first AI directory for
 * that category. Any other value does nothing. Pooling only returns a label.
 */
package ai.learning.trigger;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;
import ai.utils.AiGlobal;
import ai.utils.BatchUtil;

public class MatrixTrigger implements ITrigger {
	
	private String category;
	private int mtype;

	/**
	 * First entry of AiGlobal.AI_DIRS, read once when the class loads.
	 */
	private static final String MAP_DIR = AiGlobal.AI_DIRS[0];
	
	public MatrixTrigger(String categry, int mtype) {
		this.category = categry;
		this.mtype = mtype;
	}

	@Override
	public String triggerPooling() {
		String result = "MatrixTrigger";
		return result;
	}

	@Override
	public boolean triggerLearning() {
		boolean result = true;

		switch (mtype) {
		case 1:
			AiServiceCall call = new AiServiceCall();
			call.callWS(AiServiceInfo.WSCtlUrl, "startProcessingMatrix", new Object[]{category});
			break;
		case 2: 
			BatchUtil.excuteBatch(MAP_DIR, category);
			break;

		}

		return result;
	}

}
