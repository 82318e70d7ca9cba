/*
 * Runs image recognition over sample files and then does one of three things, depending on the
 * entry point: it sweeps every split-parameter combination, it adds labelled eigen vectors into
 * weight maps that the caller supplies, or it passes each file to a parameter adjuster. Every pass
 * calls recognize(ImageFile) and reads "H", "W" and "AREAS" from the result map. The two diagnose
 * methods turn a text label into a numeric score. For each area and each of the three index
 * spaces, they pick raw or unified eigens with ImageWeightGraph.isBitmap and distribute the score
 * into maps[space]. The debug flags and totalCount are static, so totalCount keeps growing across
 * calls and instances.
 */
package ai.training.image;

import ai.assertion.image.ImageAssertor;
import ai.bp.ImageSplitBP;
import ai.bp.utils.SplitParametersGraph;
import ai.calc.grid.EigenCalc;
import ai.eigens.ImageWeightGraph;
import ai.graph.Area;
import ai.learning.MatrixLearner;
import ai.service.imp.ImageProcess;
import ai.utils.format.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Image训练工具
 */
public class ImageTraining extends ImageProcess implements MatrixLearner {
	
	/*************************类型： 训练/训练范围*******************************************/
	//打印当前处理文件信息
	private static boolean _DEBUG_1 = true;
	//识别图片分区情况——识别和划分后的栅格图片分区，并打印或描画出图片边框
	private static boolean _DEBUG_2 = false;
	//识别图片特征向量——输出特征向量及邻接区域信息
	private static boolean _DEBUG_3 = false;
	//寻找过于稀疏或稠密切割线——识别后输出切割线信息，并打印或描画出图片边框
	private static boolean _DEBUG_4 = false;
	//寻找过于突出的区域拼贴——识别后输出拼贴信息，并打印或描画出图片边框
	private static boolean _DEBUG_5 = false;
	//当前处理图片数量
	private static int totalCount = 1;
	//执行模式：批量处理/交互式
	private static boolean _APPROACH_BATCH_MODEL = true;
	//默认导入路径
	private static String inDir = "D:/Exchange/data/Img2Save";
	//默认导出路径
	private static String outDir = "F:/Temp/Debug";
	private static String[] dirs = null;
	
	//层次索引次数
	private static final int _COUNT = 3;
	//AREA-区域
	private static final int _AREAS = 0;
	//STRIP-图基边缘/顶点（逻辑）
	private static final int _STRIP = 1;
	//STRUC-图次边缘/边（物理）
	private static final int _STRUC = 2;
	/**
	 * 遍历所有切割参数组合，对样本进行识别
	 * @param files
	 * @return
	 */
	@Override
	public int trainingParameters(ArrayList<File> files) {
		// index is the running label for each area; each debug loop resets it to 0, so labels
		// start again for every file.
		int index = 0;
		boolean flag = false;
		SplitParametersGraph eg = new SplitParametersGraph();
		// Called once before the loop; nextPM() is then called repeatedly until it returns false.
		eg.getParamsMatrix();
		// flag only holds the latest nextPM() result, so it is false once the loop ends.
		while (flag = eg.nextPM()) {//循环所有参数组合
			// The tag for the current combination is echoed for each file and saved with the
			// printed areas.
			String egDir = eg.stringParamsTag();
			//对同一组网格参数，循环所有测试样本
			for (File file : files) {
				String ImageFile = file.getAbsolutePath();
				if (_DEBUG_1) {System.out.println("Current File: "+file.getName()+" with:\n"+ egDir);}
				Map<String, Object> recgResults = recognize(ImageFile);
        		// "H" and "W" must hold boxed integers; a missing key gives null, and unboxing it
        		// throws NullPointerException.
        		int height = (int) recgResults.get("H");
        		int width = (int) recgResults.get("W");
        		//Get Final Areas of Image
				List<Area<Integer>> finalAreas = (List<Area<Integer>>) recgResults.get("AREAS");
        		//1.打印面积标记图片-Front-AREA
        		if (_DEBUG_2) {
        			index = 0;
        			for (Area<Integer> area : finalAreas) {
        				// The area's list position becomes its label and totalCount its
        				// combination number, e.g. the third area under the second combination is
        				// printed as "2" with "2".
        				ImageAssertor.printFrontAreas(area, ImageFile, height, width, index++ + "", totalCount + "");
        			}
        			//记录当前测试参数
    				ImageAssertor.writeParams(ImageFile, totalCount + "", egDir);
        		}
        		//3.打印图形边界边缘凹凸信息-PIT
        		if (_DEBUG_3) {
        			index = 0;
        			for (Area<Integer> area : finalAreas) {
        				ImageAssertor.printNeighborAreas(area, ImageFile, height, width, index++);
        			}
        		}
			}
			// The counter advances once per combination, not per file, so every file tested with
			// one combination shares a number.
			totalCount++;
		}
		// Runs only after nextPM() has run out of combinations.
		eg.resetPM();
		// Because totalCount starts at 1 and is never reset, one first call over N combinations
		// returns N+1.
		return totalCount;
	}

	/**
	 * 紧松程度诊断
	 * @param files
	 * @param type
	 * @param maps
	 * @return
	 */
	public static int trainingDiagnose(ArrayList<File> files, String type, Map<String, Double[]>[] maps) {
		int count = 0;
		double simularity = 0;
		// The label maps to a score: "GOOD" gives 1, "BAD" gives -1 and anything else gives 0;
		// type must not be null.
		if (type.equals("GOOD")) simularity = 1;
		else if (type.equals("BAD")) simularity = -1;
		else simularity = 0;
		//循环所有测试样本
		for (File file : files) {
			String ImageFile = file.getAbsolutePath();
			if (_DEBUG_1) {
				// maps needs at least three entries, at indexes _AREAS, _STRIP and _STRUC, or
				// these lines and the training loop throw.
				System.out.println("Current File: "+ImageFile+" with Area Map Size: "+maps[_AREAS].size()+" at Times: "	+count);
				System.out.println("Current File: "+ImageFile+" with Strip Map Size: "+maps[_STRIP].size()+" at Times: "	+count);
				System.out.println("Current File: "+ImageFile+" with Structure Map Size: "+maps[_STRUC].size()+" at Times: "	+count);
			}
			Map<String, Object> recgResults = recognize(ImageFile);
			int finalWidth = (int) recgResults.get("W");
    		int finalHeight = (int) recgResults.get("H");
    		//Get Final Areas of Image
			List<Area<Integer>> finalAreas = (List<Area<Integer>>) recgResults.get("AREAS");
    		//1.打印面积标记图片(留存)
    		if (_DEBUG_2) {
				printFrontAreas(finalAreas, ImageFile, finalHeight, finalWidth);
    		}
			//2.保存向量
			if (finalAreas != null && finalAreas.size() > 0) {
				// One weight graph serves every area and space of this file.
				ImageWeightGraph wg = new ImageWeightGraph();
				for (Area<Integer> orgarea: finalAreas) {
					// i runs over 0..2, matching _AREAS, _STRIP and _STRUC, and selects maps[i]
					// for that space.
					for (int i = 0; i < _COUNT; i++) {
						//添加-原始数据
						if (ImageWeightGraph.isBitmap(i)) {
							// isBitmap(i) chooses between raw double eigens and unified int eigens
							// for the space.
							trainingRaw(orgarea, simularity, i, maps[i], wg);
						} else {
							trainingUnify(orgarea, simularity, i, maps[i], wg);
						}
					}
				}
				// Only files that yield at least one area are counted; a null or empty area list
				// is skipped without notice.
				count++;
			}
		}
		return count;
	}
	
	/**
	 * 城市紧松诊断
	 * @param files
	 * @param type
	 * @param maps
	 * @return
	 */
	public static int cityTrainingDiagnose(ArrayList<File> files, String type, Map<String, Double[]>[] maps) {
		int count = 0;
		double simularity = 0;
		// Each category name gets its own score from 1 to 12 in the order listed, e.g. "机动车违停"
		// gives 4; an unknown name gives 0.
		if (type.equals("出店经营")) simularity = 1;
		else if (type.equals("非法户外小广告")) simularity = 2;
		else if (type.equals("非机动车乱停放")) simularity = 3;
		else if (type.equals("机动车违停")) simularity = 4;
		else if (type.equals("井盖完整")) simularity = 5;
		else if (type.equals("垃圾箱未满")) simularity = 6;
		else if (type.equals("垃圾箱溢满")) simularity = 7;
		else if (type.equals("乱堆物料")) simularity = 8;
		else if (type.equals("无证经营游商")) simularity = 9;
		else if (type.equals("沿街晾晒")) simularity = 10;
		else if (type.equals("暴露垃圾")) simularity = 11;
		else if (type.equals("其它")) simularity = 12;
		else simularity = 0;
		//循环所有测试样本
		for (File file : files) {
			String ImageFile = file.getAbsolutePath();
			if (_DEBUG_1) {
				System.out.println("Current File: "+ImageFile+" with Area Map Size: "+maps[_AREAS].size()+" at Times: "	+count);
				System.out.println("Current File: "+ImageFile+" with Strip Map Size: "+maps[_STRIP].size()+" at Times: "	+count);
				System.out.println("Current File: "+ImageFile+" with Structure Map Size: "+maps[_STRUC].size()+" at Times: "	+count);
			}
			Map<String, Object> recgResults = recognize(ImageFile);
			int finalWidth = (int) recgResults.get("W");
    		int finalHeight = (int) recgResults.get("H");
    		//Get Final Areas of Image
			List<Area<Integer>> finalAreas = (List<Area<Integer>>) recgResults.get("AREAS");
    		//1.打印面积标记图片(留存)
    		if (_DEBUG_2) {
				printFrontAreas(finalAreas, ImageFile, finalHeight, finalWidth);
    		}
			//2.保存向量
			if (finalAreas != null && finalAreas.size() > 0) {
				// From here on the steps match trainingDiagnose; only the label-to-score table
				// differs.
				ImageWeightGraph wg = new ImageWeightGraph();
				for (Area<Integer> orgarea: finalAreas) {
					for (int i = 0; i < _COUNT; i++) {
						//添加-原始数据
						if (ImageWeightGraph.isBitmap(i)) {
							trainingRaw(orgarea, simularity, i, maps[i], wg);
						} else {
							trainingUnify(orgarea, simularity, i, maps[i], wg);
						}
					}
				}
				count++;
			}
		}
		return count;
	}
	
	/**
	 * 输出矩阵到命令行
	 * @param _TITLE_
	 * @param _LOC_
	 * @param eigens
	 */
	public static void printArray(String _TITLE_, String _LOC_, int[][] eigens) {
		// Delegates the int matrix to FormatUtils unchanged.
		FormatUtils.printArray(_TITLE_, _LOC_, eigens);
	}
	
	/**
	 * 输出矩阵到命令行
	 * @param _TITLE_
	 * @param _LOC_
	 * @param eigens
	 */
	public static void printArray(String _TITLE_, String _LOC_, double[][] eigens) {
		FormatUtils.printArray(_TITLE_, _LOC_, eigens);

	}
	
	/**
	 * 合成特征矩阵——原始数值
	 * @param orgarea
	 * @param simularity
	 * @param space
	 * @return
	 */
	private static int trainingRaw(Area<Integer> orgarea, double simularity, int space, Map<String, Double[]> map,
			ImageWeightGraph wg) {
		int result = 0;
		//获取特征矩阵
		double[][] eigens = (new EigenCalc()).getRawEigens(orgarea, 1, space);
		if (eigens != null && eigens.length > 0) {
			// Every row gets the same score, so weights[j] always equals simularity.
			double[] weights = new double[eigens.length];
			for (int j = 0; j < weights.length; j++) {
				//将特征矩阵紧松程度依次赋值到训练向量矩阵中
				weights[j] = simularity;
			}
			//3.合成权重向量
			if (_DEBUG_3) {
				printArray("[DEBUG-3]eigens", "ImageTraining:trainingDiagnose()", eigens);
			}
			//4.分布权重矩阵
			for (int j = 0; j < eigens.length; j++) {
				// Each eigen row goes to the weight graph together with its weight and the map for
				// this space.
				wg.distributeWeight(eigens[j], weights[j], map);
			}
			// Returns the number of eigen rows, or 0 when there are none; the callers shown ignore
			// this value.
			result = eigens.length;
		}
		return result;
	}

	/**
	 * 合成特征矩阵——单位化
	 * @param orgarea
	 * @param simularity
	 * @param space
	 * @return
	 */
	private static int trainingUnify(Area<Integer> orgarea, double simularity, int space, Map<String, Double[]> map,
			ImageWeightGraph wg) {
		int result = 0;
		//获取特征矩阵
		int[][] eigens = (new EigenCalc()).getUnifyEigens(orgarea, 1, space);
		// Null or empty eigens add nothing and the method returns 0.
		if (eigens != null && eigens.length > 0) {
			//3.合成权重向量
			if (_DEBUG_3) {
				printArray("[DEBUG-3]eigens", "ImageTraining:trainingDiagnose()", eigens);
			}
			//4.分布权重矩阵
			for (int j = 0; j < eigens.length; j++) {
				// Unlike trainingRaw, no weight array is built; the score is passed directly for
				// every row.
				wg.distributeWeight(eigens[j], simularity, map);
			}
			result = eigens.length;
		}
		return result;
	}
	
	/**
	 * 合成处理——调整图片切割参数
	 * @param files
	 */
	public String distributeTraining(ArrayList<File> files) {
		//初始化参数调整服务对象
		ImageSplitBP bp = new ImageSplitBP();
		//初始化图片切割参数
		SplitParametersGraph spg = new SplitParametersGraph(); 
		//循环所有输入图片
		for (File file : files) {
			String ImageFile = file.getAbsolutePath();
			if (_DEBUG_2) {System.out.println("[DEBUG-2]Current File: "+file.getName());}
			// Each file's parameter adjustment is left to ImageSplitBP.
			bp.adjustParameters(ImageFile);
			// Here the shared counter advances once per file, not once per combination as in
			// trainingParameters.
			totalCount++;
		}
		// The returned text comes from spg, which is created in this method and is not passed to
		// bp here.
		return spg.stringParams();
	}
}
