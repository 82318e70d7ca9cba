/*
 * Trains an image model from two labelled folders of pictures under a base directory, the first
 * marked "GOOD" and the second "BAD". Settings come from handlOptions, which is given the
 * command-line args and the defaults below: two positional directory names, -C for the CPU count
 * given to BaseContainer and -D for the base directory stored in processDir. Files from each
 * existing folder go to ImageTraining.trainingDiagnose, which fills the three shared maps. Those
 * maps then feed a ModelSVMGraph.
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
import java.util.HashMap;
import java.util.Map;

public class TestTraining extends TestUtil {
	private static String[][] dirs = {
		{"good_without_color", "GOOD"}, 
		 {"bad_without_color", "BAD"}};
	/**
	 * Defaults: the two folder names, 16 CPUs and a base directory.
	 */
	private static String[] arguments = {dirs[0][0], dirs[1][0], "-C", "16","-D","//Controller/Exchange/data/Img2Save"};

	public static void main(String[] args) {
		String[] options = handlOptions(args, arguments);
		// The first two option slots replace only the folder names, so the GOOD/BAD labels stay
		// fixed.
		dirs[0][0] = options[0];
		dirs[1][0] = options[1];
		try {
			String CPUs = OptionUtils.getOption("C", options);
			if (CPUs != null && CPUs.length() > 0) {
				int cpus = Integer.valueOf(CPUs);
				if (_DEBUG_1)
					System.out.println("[DEBUG-1]CPUs: " + cpus);

				BaseContainer.setCPU(cpus);
			}
			String pDir = OptionUtils.getOption("D", options);
			if (pDir != null && pDir.length() > 0) {
				processDir =pDir;
				// Backslashes become forward slashes so the "/" join below gives one separator
				// style, e.g. "C:\img" becomes "C:/img".
				processDir = processDir.replaceAll("\\\\", "/");
			}
		} catch (Exception e) {
			// A non-numeric -C value throws in Integer.valueOf, and because -D is read in the same
			// try, it is then skipped as well.
			e.printStackTrace();
		}
		if (_DEBUG_1)
			System.out.println("[DEBUG-2]ImgDir : " + processDir);

		// maps filled by ImageTraining.trainingDiagnose
		Map[] maps = new Map[3];
		for (int i = 0; i < maps.length; i++) {
			maps[i] = new HashMap();
		}
		for (String[] dir : dirs) {
			String fdir = processDir+"/"+dir[0];
			
			String type = dir[1];
			File parent = new File(fdir);
			// A folder that does not exist is skipped without any message, and its label adds
			// nothing to the maps.
			if (parent.isDirectory()) {
				ArrayList<File> files = FileUtils.getListFiles(fdir);
				ImageTraining.trainingDiagnose(files, type, maps);
			}
		}

		ModelSVMGraph graph = new ModelSVMGraph();
		if (maps != null && maps.length > 0) {
			graph.setMap(maps);
			for (int i=0;i<maps.length;i++) {
				// Only indices that isBitmap accepts and whose map is non-empty set a model, and
				// each one replaces the one before, so the last such map wins.
				if (ModelSVMGraph.isBitmap(i) && maps[i] != null && maps[i].size()>0) 
					graph.setModel(graph.distributeWeight(maps[i]));
			}
		}
	}
	
}
