/*
 * Feeds every file under one sample directory to CurveTraining.batchProcess, then runs three test
 * files through process on that same instance and prints the first three values of each result.
 * The training loop runs before the test loop, and both use one CurveTraining object.
 */
package ai.test.ppg;

import ai.training.curve.CurveTraining;
import ai.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class TestTraining {
	

	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	
	private static String inDir;

	static {
		_DEBUG_1 = true;

		inDir = "D:/Test";
	}
	

	public static void main(String[] args) throws Exception {
		
		String[] dirsTraining = {
				"/sample/PW",
				};
		CurveTraining processer = new CurveTraining();
		
		for (String dir : dirsTraining) {
			
			String fdir = inDir + dir;
			// A path that is missing or is a plain file is skipped rather than listed.
			if (new File(fdir).isDirectory()) {
				ArrayList<File> files = FileUtils.getListFiles(fdir);
				processer.batchProcess(files);
			}
		}
		
		
		
		
		String[] dirsTesting = {
				"/sample/PWT/636.txt",
				"/sample/PWT/640.txt",
				"/sample/PWT/699.txt",
				};
		for (String dir : dirsTesting) {
			
			String srcDataName = inDir + dir;
			// Each test reuses the instance that batchProcess was called on, and the result needs
			// at least three entries for the print below.
			double[] result = processer.process(srcDataName, "");
			System.out.println("BPH: " + result[0] + "---BPL: " + result[1] + "---GLU: " + result[2]);
		}
		
	}
}
