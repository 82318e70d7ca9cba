/*
 * Receives substitution strings and skips any whose plain-text form is already a key of the table
 * from SubstitutionUtil.lookupByPlainText. It buffers the rest in a shared concurrent set. Once
 * more than 16 are held, it sends them as one batch to the "persistTree" web service, as
 * TreeXmlUtil.tree2Xml output serialised by Gson. cleanup sends whatever is left, so it has to run
 * after the last consume or those entries are never sent.
 */
package ai.learning.impl;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;
import ai.keywords.SubstitutionUtil;
import ai.learning.AiGlobalLrn;
import ai.learning.text.SubstitutionString;
import ai.mr.pipeline.Consumer;
import ai.utils.StringUtils;
import ai.utils.TreeXmlUtil;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AutomaticNodeGenerationConsumer implements Consumer<SubstitutionString> {

	private static boolean _DEBUG_1 = false, _DEBUG_2 = false, _DEBUG_3 = false, _DEBUG_4 = false, _DEBUG_5 = false;

	static {
		// Each level also turns on every lower flag, so a level of 3 sets _DEBUG_3, _DEBUG_2 and
		// _DEBUG_1.
		if (AiGlobalLrn._DEBUG_LEVEL >= 5) _DEBUG_5 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 4) _DEBUG_4 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 3) _DEBUG_3 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 2) _DEBUG_2 = true;
		if (AiGlobalLrn._DEBUG_LEVEL >= 1) _DEBUG_1 = true;
	}

	/**
	 * A set backed by a ConcurrentHashMap, so concurrent consume calls can add safely and the same
	 * full encoding arriving twice is held once.
	 */
	private Collection<String> buffer = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public void init() {
	}

	@Override
	public void consume(SubstitutionString data) throws Exception {
		if (_DEBUG_2) {
			System.out.println("\n\n--------Consumer--------");
			System.out.println(String.format("[DEBUG-2] Coming into Reducer with: %s", data));
		}
		String fullEncoding = data.toFullString();
		String desc = StringUtils.toPlainText(fullEncoding);
		Map<String, Integer> lookUpTable = SubstitutionUtil.lookupByPlainText(desc);
		// The lookup is keyed by the plain text, so an entry already known under that text ends
		// the call without buffering.
		if (lookUpTable.containsKey(desc)) {
			// have generated before
			return;
		}
		if (_DEBUG_1) System.out.println(String.format("[DEBUG-1] Going to add: %s", fullEncoding));
		buffer.add(fullEncoding);

		// The strict comparison triggers a send at the 17th distinct buffered entry.
		if (buffer.size() > 16) {
			Collection<String> thisBatch = new HashSet<String>();
			// Copying and removing the copied entries under the lock means each buffered entry goes
			// into only one batch; one added meanwhile stays for the next.
			synchronized (this) {
				thisBatch.addAll(buffer);
				buffer.removeAll(thisBatch);
			}
			String callParam = new Gson().toJson(TreeXmlUtil.tree2Xml(thisBatch));
			AiServiceCall caller = new AiServiceCall();

			caller.callWS(AiServiceInfo.GWSLrnUrl, "persistTree", new Object[] { callParam });
		}
		if (_DEBUG_2) {
			System.out.println(String.format("[DEBUG-2] Leaving Reducer with buffer size: %d", buffer.size()));
			System.out.println("--------Consumer--------");
		}
	}

	public void cleanup() {
		if (_DEBUG_4) {
			System.out.println("[DEBUG-4] Buffer Size @cleanup() : " + buffer.size());
		}
		// Sends the remainder as a single call even when the buffer is empty.
		Collection<String> lastBatch = new HashSet<String>();
		lastBatch.addAll(buffer);
		buffer.clear();
		Gson gson = new Gson();
		String callParam = gson.toJson(TreeXmlUtil.tree2Xml(lastBatch));
		if (_DEBUG_3) System.out.println("[DEBUG-3] Params for Web Service @persistTree() : " + callParam);
		AiServiceCall caller = new AiServiceCall();
		caller.callWS(AiServiceInfo.GWSLrnUrl, "persistTree", new Object[] { callParam });
	}
}
