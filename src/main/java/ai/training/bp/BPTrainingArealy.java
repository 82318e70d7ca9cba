/*
 * Runs one distributed BP pass over a directory through a ComputeEngineController. It seeds the
 * controller's "bp"/"bpCount" map with parameters read from outDir, then registers one
 * BPImageCommand for each file not already traced in outDir. The commands run with a CallbackBP,
 * and the map's entries are printed afterwards. If errors were recorded, they are printed, the
 * "bp" job is cleared and an empty string is returned; otherwise the job is cleared and "BP is
 * done!" is returned.
 */
package ai.training.bp;

import ai.bp.CallbackBP;
import ai.bp.utils.SplitParametersGraph;
import ai.distribute.DistributedConcurrentHashMap;
import ai.distribute.commands.BPImageCommand;
import ai.distribute.computeEngine.ComputeEngineController;
import ai.test.TestUtil;
import ai.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class BPTrainingArealy extends BPTraining{
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	static{ 
		_DEBUG_1 = true;
	}
	private ComputeEngineController controller = null;
	
	public BPTrainingArealy(ComputeEngineController crtl){
		this.controller = crtl;
	}
	public String bpProcess(String rootPath, String outDir){
		// step one: 找到rootPath中的文件，并且在已经计算过的文件集合中过滤文件
  		ArrayList<File> files = FileUtils.getListFiles(rootPath);
  		DistributedConcurrentHashMap<Object, Object> map = controller.getLocalMap(
  				"bp", 
  				"bpCount");
  		SplitParametersGraph  spg = new SplitParametersGraph();
  		Map<String, String> paraMap = spg.getMap(outDir);
  		// Brackets are stripped from every parameter value before unifyMap converts the map and
  		// copy loads it into the shared map.
  		map.copy(unifyParaMap(paraMap));
  		
  		List<String> fileNames = new ArrayList<String>();
		for (File file : files) {
			fileNames.add(file.getName());
		}
		if(fileNames.size()>0){
		// Names found in the trace marks of outDir are skipped, so a rerun submits only files not
		// yet recorded there.
		HashSet<String> imagesCalculated = TestUtil.getTraceMark(outDir);
	  		for (String file :fileNames) {
	  			if(imagesCalculated.contains(file)){
	  				continue;
	  			}
	  			controller.registerCommand("bp", 
	  					file, new BPImageCommand(rootPath, file));
	  		}
		}
  		// The callback receives the same root and output directories that the commands were set up
  		// with.
  		controller.run("bp", 5,new CallbackBP(rootPath, outDir));
  				
  		if(!controller.getErrors("bp").isEmpty()){
  			for(Throwable e:controller.getErrors("bp")){
  				e.printStackTrace();
  			}
  			controller.clearAll("bp");
  			return "";
  		}
			
		// The map is fetched again after the run, so the printed entries are the ones present once
		// all commands have finished.
		for(Map.Entry<Object, Object> i : controller.getLocalMap(
  				"bp", 
  				"bpCount").entrySet()){
  			String keyseq = (String)i.getKey();
  			String eigenStr = (String)i.getValue();
  			System.out.println(keyseq+" : "+ eigenStr);
  		}
		controller.clearAll("bp");
		return "BP is done!";
	}
	
	/**
	 * Rewrites each value of the caller's map in place with "[" and "]" removed, so "[0.1, 0.2]"
	 * becomes "0.1, 0.2". A put on an existing key during entrySet iteration only replaces a value
	 * and does not change the map's structure.
	 */
	private static Map<Object, Object> unifyParaMap(Map<String, String> paraMap){
		for(Map.Entry<String, String> entry:paraMap.entrySet()){
			String key = entry.getKey();
			String para = entry.getValue();
			paraMap.put(key, para.replace("[", "").replace("]", ""));
		}
		return SplitParametersGraph.unifyMap(paraMap);
	}
}
