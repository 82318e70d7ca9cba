/*
 * Picks the best of a batch of candidate segmentation parameter strings and stores it in a shared
 * map. It takes up to window distinct image keys from results, with each key's value as that
 * image's candidate. ImageSplitBP.getMinErrorParameters scores each candidate and their average
 * over those images. The winning string is parsed and copied into the "bp"/"bpCount" local map,
 * then each image gets a trace mark and the map is recorded under outDir.
 */
package ai.bp;

import ai.bp.utils.SplitParametersGraph;
import ai.distribute.DistributedConcurrentHashMap;
import ai.distribute.computeEngine.ComputeEngineCallback;
import ai.distribute.computeEngine.ComputeEngineController;
import ai.test.TestUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * 自定义函数，实现BP模型中定义的回调过程
 *
 */
public class CallbackBP implements ComputeEngineCallback {
	private String rootPath;
	private String outDir;
	
	public CallbackBP(String dir, String outDir) {
		this.rootPath = dir;
		this.outDir = outDir;
	}
	
	public boolean callback(ComputeEngineController controller, 
			ConcurrentMap<String, Object> results, int window, int total) {
		boolean result = true;
		
		SplitParametersGraph spg = new SplitParametersGraph();
		ImageSplitBP bp = new ImageSplitBP();
		
		HashSet<String> tempSet = new HashSet<>();
		
		DistributedConcurrentHashMap<Object, Object> map = controller.getLocalMap(
				"bp", "bpCount");
		ArrayList<String> imageList = new ArrayList<>();
		ArrayList<String> paramsList = new ArrayList<>();
		for (String imgKey : results.keySet()) {
			if (tempSet.contains(imgKey)) continue;
			imageList.add(imgKey);
			paramsList.add((String) results.get(imgKey));
			tempSet.add(imgKey);
			// Stops once window images are held, so each batch scores at most window candidates,
			// in the map's iteration order.
			if (imageList.size() == window) break;
		}
		// The chosen string is parsed by updateParameter and its map is copied whole into the
		// local map.
		String paramStr = bp.getMinErrorParameters(imageList, paramsList, this.rootPath);
		
		map.copy(unifyParaMap(spg.updateParameter(paramStr).getMap()));
		
		for (String image : imageList) {
			TestUtil.setTraceMark(this.outDir, image);
		}

		SplitParametersGraph.recordParameter(this.outDir, map);
		System.out.println("===> 参数发生更新，已更新次数："+(total/window) + System.lineSeparator());
		
		return result;
	}

	/**
	 * Strips square brackets from every value before unifyMap, e.g. "[3, 5]" becomes "3, 5".
	 * Values are replaced on existing keys in place, so the caller's map is changed too.
	 */
	private static Map<Object, Object> unifyParaMap(Map<String, String> paraMap) {
		for (Map.Entry<String, String> entry : paraMap.entrySet()) {
			String key = entry.getKey();
			String para = entry.getValue();
			paraMap.put(key, para.replace("[", "").replace("]", ""));
		}
		return SplitParametersGraph.unifyMap(paraMap);
	}

}
