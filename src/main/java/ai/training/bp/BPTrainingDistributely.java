/*
 * Trains BP by sending each batch of images out as BPImageCommands on a ComputeEngineController.
 * bpProcess publishes the candidate model's parameters under "paras" in the controller's shared
 * "bp"/"bpCount" map. It then hands that map and the model to lossProcess, inherited from
 * BPTrainingLossly. batchTraining returns the controller's execution results for one batch, keyed
 * by file name.
 */
package ai.training.bp;

import ai.bp.utils.ModelBayesianGraph;
import ai.distribute.DistributedConcurrentHashMap;
import ai.distribute.commands.BPImageCommand;
import ai.distribute.computeEngine.ComputeEngineController;
import ai.utils.AiGlobal;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class BPTrainingDistributely extends BPTrainingLossly {
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	static{ 
		_DEBUG_1 = true;
	}
	
	private ComputeEngineController controller = null;
	public BPTrainingDistributely(ComputeEngineController crtl){
		this.controller = crtl;
	}
	
	public String bpProcess(String rootPath,String outDir){
		String result = "BP is done!"; 
		// step 0: create local message bus
		DistributedConcurrentHashMap<Object, Object> map = controller.getLocalMap(
				"bp", 
				"bpCount"); 
		// 载入候选模型，失败时使用系统内存中的参数
		ModelBayesianGraph model = new ModelBayesianGraph();
		// If loading fails, the model keeps its in-memory parameters, and those are what get
		// published under "paras".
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
		ConcurrentMap<String, Object> results = null;
		// Earlier results are cleared first, so the returned map holds only the files of this
		// batch; batchesLine holds indices into fileNames.
		controller.getExecutionResults("bp").clear();
		for (int j = 0; j < batchesLine.length; ++j) {
			String filename = fileNames.get(batchesLine[j]);
			controller.registerCommand("bp", 
  					filename, new BPImageCommand(rootPath, filename));
		}
		controller.run("bp");
		results =  controller.getExecutionResults("bp");
		return results;
	}
}
