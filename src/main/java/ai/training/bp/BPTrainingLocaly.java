/*
 * Does the same loss-driven training as the distributed trainer, but entirely in the current
 * process. bpProcess puts the candidate model's parameters under "paras" in a plain
 * ConcurrentHashMap and passes it to lossProcess. batchTraining runs ImageProcess.process on each
 * image of a batch, one after another.
 */
package ai.training.bp;

import ai.bp.utils.ModelBayesianGraph;
import ai.service.imp.ImageProcess;
import ai.utils.AiGlobal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class BPTrainingLocaly extends BPTrainingLossly {
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	static{ 
		_DEBUG_1 = true;
	}
	
	@Override
	public String bpProcess(String rootPath,String outDir){
		String result = "BP is done!"; 
		// step 0: create local message bus
		ConcurrentHashMap<Object, Object> map = new ConcurrentHashMap<Object, Object>(); 
		// 载入候选模型，失败时使用系统内存中的参数
		ModelBayesianGraph model = new ModelBayesianGraph();
		if(!model.load(AiGlobal.CANDIATE_MODEL)){
			System.out.println("使用系统内存");
		}
		map.put("paras", model.getParas());
		
		if(_DEBUG_1) {
			System.out.println("[DEBUG-1] The Current BP Parmeters:" + "\n" + model.stringParamsTag());
		}
		
		result = this.lossProcess(rootPath, map, model);
		return result;
	}

	@Override
	public ConcurrentMap<String, Object> batchTraining(List<String> fileNames, int[] batchesLine, String rootPath) {
		if (_DEBUG_1) {
			System.out.println("只在主控上进行bp，效率可能受影响");
		}
		// A new map per call keeps results from earlier batches out of this one.
		ConcurrentMap<String, Object> results = new ConcurrentHashMap<String, Object>();
		for (int j = 0; j < batchesLine.length; ++j) {
			// Each entry of batchesLine indexes into fileNames, and the image path is rootPath
			// joined by "/" to the name. Results are keyed by the bare name.
			String filename = fileNames.get(batchesLine[j]);
			Map<String, Object> procResults = ImageProcess.process(rootPath+"/"+filename);
			// The map takes no null, so an image without a "DIAGNOSE" value is left out, as the
			// distributed trainer leaves out a null result.
			if (procResults.get("DIAGNOSE") != null)
				results.put(filename, procResults.get("DIAGNOSE"));
			if (_DEBUG_1) {
				// Progress is printed 1-based, so after the third of ten images it reads "3/10".
				System.out.println((j+1) + "/" + batchesLine.length);
			}
		}
		return results;
	}

}
