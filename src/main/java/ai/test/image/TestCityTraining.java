/*
 * Trains a city-scene image model from labelled sample folders. The first two command-line values
 * replace the folder names of the first two categories, -C sets the worker CPU count and -D sets
 * the root sample directory. Each category folder that exists is read and passed to
 * ImageTraining.cityTrainingDiagnose, which fills three shared feature maps across all categories.
 * Those maps are then handed to a ModelSVMGraph, and a weighted model is set for every map index
 * that ModelSVMGraph.isBitmap accepts and that holds data.
 */
package ai.test.image;

import ai.eigens.ModelSVMGraph;
import ai.mr.container.BaseContainer;
import ai.test.TestUtil;
import ai.training.image.ImageTraining;
import ai.utils.FileUtils;
import ai.utils.OptionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TestCityTraining extends TestUtil{ 
	
	
    /**
     * Each row pairs a folder name under the sample root (index 0) with the category label passed
     * to training (index 1); main may overwrite index 0 of the first two rows.
     */
    private static String[][] dirs = {
    	{"出店经营","出店经营"},
    	{"非法户外小广告","非法户外小广告"},
    	{"非机动车乱停放","非机动车乱停放"},
    	{"机动车违停","机动车违停"},
    	{"井盖完整","井盖完整"},
    	{"垃圾箱未满","垃圾箱未满"},
    	{"垃圾箱溢满","垃圾箱溢满"},
    	{"乱堆物料","乱堆物料"},
    	{"无证经营游商","无证经营游商"},
    	{"沿街晾晒","沿街晾晒"},
    	{"暴露垃圾","暴露垃圾"},
    	{"其它","其它"},
    };
    
    
    /**
     * Defaults merged with the real arguments by handlOptions: two positional folder names
     * followed by the -C and -D options.
     */
    private static String[] arguments = {
    		dirs[0][0],dirs[1][0],
    		"-C","16",
    		"-D","D:\\Temp\\Exchange\\data\\Img2SaveMini"
    };
    public static void main(String[] args) {
    	String[] options = handlOptions(args,arguments);
    	dirs[0][0] = options[0];
    	dirs[1][0] = options[1];
    	System.out.println("[DEBUG-1]options: "+Arrays.toString(options));
    	// Any failure here, such as a non-numeric -C value making Integer.valueOf throw, is
    	// printed and the run continues with the inherited defaults.
    	try {
    		String CPUs = OptionUtils.getOption("C", options);
    		if(CPUs != null && CPUs.length() > 0){
    			int cpus = Integer.valueOf(CPUs);
    			if(_DEBUG_1) System.out.println("[DEBUG-1]CPUs: "+cpus);
    			BaseContainer.setCPU(cpus);
    		}
    		String pDir = OptionUtils.getOption("D", options);
    		if(pDir != null && pDir.length() > 0){
    			processDir = pDir;
    			// The regex matches one backslash, so "D:\Temp\Exchange" becomes
    			// "D:/Temp/Exchange", which matches the "/" joins below.
    			processDir = processDir.replaceAll("\\\\","/");
    		}
    	}
    	catch( Exception e ){
    		e.printStackTrace();
    	} 
    	if(_DEBUG_1){
    		System.out.println("[DEBUG-2]ImgDir : "+processDir);    		
    	}
    	// Three maps shared by every category; cityTrainingDiagnose adds each category's features
    	// into them, so all must exist before the loop.
    	Map<String,Double[]>[] maps = new Map[3];
    	for(int i=0;i<maps.length;i++){
    		maps[i] = new HashMap<String,Double[]>();
    	}
    	for(String[] dir: dirs) {
    		String fdir = processDir+"/"+dir[0];
    		String type = dir[1];
            // Missing or non-directory category folders are skipped silently rather than stopping
            // training.
            if ( !new File( fdir ).isDirectory() )
                continue;
            ArrayList<File> files = FileUtils.getListFiles(fdir);
            ImageTraining.cityTrainingDiagnose(files,type,maps);
    	}
    	ModelSVMGraph svmGraph = new ModelSVMGraph();
    	if(maps != null && maps.length > 0){
    		svmGraph.setMap(maps);
    		for(int i=0;i<maps.length;i++){
    			if(ModelSVMGraph.isBitmap(i)&&maps[i] != null&&maps[i].size() > 0)
    				svmGraph.setModel( svmGraph.distributeWeight(maps[i]));
    		}
    	}
    }
	
	
}
