/*
 * Collects key/value string pairs in a concurrent map, where a later pair with the same key
 * replaces the earlier value. Once 8 or more keys are held, it sends them as one JSON object to
 * the "adjustStructuralEdge" web service. One AiServiceCall and one Gson are reused for every
 * send. cleanup sends the remainder, so it must follow the last consume.
 */
package ai.learning.impl;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;
import ai.learning.AiGlobalLrn;
import ai.mr.pipeline.Consumer;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;

public class LearnArticleConsumer implements Consumer<Pair<String, String>> {

	private AiServiceCall caller;
	private Gson gson;
	private Map<String, String> structBuffer;
	private static boolean _DEBUG_1 = false, _DEBUG_2 = false, _DEBUG_3 = false, _DEBUG_4 = false, _DEBUG_5 = false;
	static {
		if (AiGlobalLrn._DEBUG_LEVEL >= 5) _DEBUG_5 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 4) _DEBUG_4 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 3) _DEBUG_3 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 2) _DEBUG_2 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 1) _DEBUG_1 = true;
	}

	public LearnArticleConsumer() {
		caller = new AiServiceCall();
		gson = new Gson();
		structBuffer = new ConcurrentHashMap<String, String>();
	}

	public void init() {
	}

	@Override
	public void consume(Pair<String, String> data) throws Exception {
		if(_DEBUG_1) System.out.println("[DEBUG-1] Going to Add: " + data);
		structBuffer.put(data.getKey(), data.getValue());
		// Unlike the buffers elsewhere, this one triggers at 8 entries, not above 16.
		if(structBuffer.size() >= 8){
			flushBuffer();
		}
	}

	public void cleanup() {
		flushBuffer();
	}
	
	private void flushBuffer(){
		Map<String, String> batch = new HashMap<String, String>();
		// Copying and removing the copied entries under the lock means each entry goes into only one
		// batch; one put meanwhile stays for the next.
		synchronized (this) {
			batch.putAll(structBuffer);
			// The method reference resolves to the two-argument remove(key, value), which drops a
			// key only while it still maps to the copied value, so a value replaced meanwhile
			// stays for the next batch.
			batch.forEach(structBuffer::remove);
		}
		// An empty batch makes no call, so cleanup on an empty buffer sends nothing.
		if (batch != null && batch.size() > 0) {
			caller.callWS(AiServiceInfo.GWSLrnUrl, "adjustStructuralEdge", new Object[] { gson.toJson(batch) });
		}
	}

}
