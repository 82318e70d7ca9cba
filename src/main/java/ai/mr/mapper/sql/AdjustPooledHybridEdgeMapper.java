/*
 * Runnable task that sends its id list as a JSON array to a remote service operation, reads the
 * reply back as a set of phrase strings, and looks each phrase up. For each phrase, the id found
 * under that exact phrase is submitted to the shared adjuster.
 */
package ai.mr.mapper.sql;

import ai.client.AiServiceCall;
import ai.client.AiServiceInfo;
import ai.keywords.SubstitutionUtil;
import ai.learning.parallel.HybridWeightAdjustmentProducer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

//TODO rename
public class AdjustPooledHybridEdgeMapper implements Runnable {
	
	private List<Integer> tids;
	private HybridWeightAdjustmentProducer adjuster;
	
	public AdjustPooledHybridEdgeMapper(List<Integer> tids, HybridWeightAdjustmentProducer adjuster) {
		this.tids = tids;
		this.adjuster = adjuster;
	}

	@Override
	public void run() {
		//转换
		AiServiceCall caller = new AiServiceCall();
		Gson gson = new Gson();
		
		String tidListJson = gson.toJson(tids);
		// Only element 0 of the returned array is used, and it is parsed as a JSON set of strings.
		String translatedTids = caller.callWS(AiServiceInfo.WSKngUrl, "translatePooledPhrases", new Object[]{tidListJson})[0];
		
		//查询索引并设为待调整
		Type listType = new TypeToken<Set<String>>() {}.getType();
		Set<String> phrases = gson.fromJson(translatedTids, listType);
		for(String i:phrases) {
			Map<String, Integer> similarNodes = SubstitutionUtil.lookupByPlainText(i);
			// The lookup returns a map of similar text to id. Only the entry keyed by the phrase
			// itself counts, so near matches are ignored and phrases without an exact match submit
			// nothing.
			Integer uid = similarNodes.get(i);
			if(uid != null) {
				adjuster.submit(uid);
			}
		}
	}

}
