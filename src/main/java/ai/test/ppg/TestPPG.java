/*
 * Runs three sample text files under a fixed base directory through CurveProcess and prints the
 * first three values of each result, labelled BPH, BPL and GLU. The static block sets the debug
 * flag and directory strings before main runs.
 */
package ai.test.ppg;

import ai.service.imp.CurveProcess;

public class TestPPG {
	

	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	
	private static String inDir;

	static {
		_DEBUG_1 = true;

		inDir = "D:/Test";

		PPGDir = "/PPG";
	}
	private static String PPGDir;
	

	public static void main(String[] args) throws Exception {
		
		CurveProcess processer = new CurveProcess();
		
		String[] dirsTesting = {
				"/sample/PWT/636.txt",
				"/sample/PWT/640.txt",
				"/sample/PWT/699.txt",
				};
		for (String dir : dirsTesting) {
			
			String srcDataName = inDir + dir;
			double[] result = processer.process(srcDataName, "");
			// The result array must hold at least three entries, or indexing it throws
			// ArrayIndexOutOfBoundsException.
			System.out.println("BPH: " + result[0] + "---BPL: " + result[1] + "---GLU: " + result[2]);
		}
		
	}
}
