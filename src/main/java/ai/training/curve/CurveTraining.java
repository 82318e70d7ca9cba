/*
 * Trains curve models from a batch of data files, each paired with a PPG file named
 * <shortName>_PPG.txt in a PPG subfolder beside it. Each file is loaded and split into blocks,
 * either by mappers in a CombineContainer or by a sequential loop. The blocks then go through a
 * pipeline of three CurveLearning approaches. Approach 0 runs once per slide-window factor over
 * all blocks. Keywords are then finalized, approach 1 runs on each full curve with its integer PPG
 * weights, and approach 2 runs last as a post-learning step with no sequence.
 */
package ai.training.curve;

import ai.learning.LearningBean;
import ai.learning.bean.SlotBean;
import ai.learning.impl.seq.CurveLearning;
import ai.learning.seq.SequenceBeanLearning;
import ai.seq.mr.container.CombineContainer;
import ai.seq.mr.mapper.BlockMapper;
import ai.seq.mr.mapper.SequenceMapper;
import ai.seq.mr.splitter.CurveSpliter;
import ai.service.imp.CurveProcess;
import ai.utils.FileUtils;
import ai.utils.text.TextUtils;
import lombok.SneakyThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class CurveTraining extends CurveProcess{
	private static boolean _DEBUG_1 = true;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	/**
	 * Selects the block-building path in batchProcess: 5 uses the mapper container, any other
	 * value uses the sequential loop.
	 */
	private static int _APPROACH_MERGE = 5;
	private static final int MAX_BEAT = 160;
	/**
	 * Minimum block length in samples: the sample count of one beat at MAX_BEAT beats per minute.
	 * For example, a rate of 100 gives 60*100/160 = 37.5, truncated to 37.
	 */
	private static final int MIN_STEPS = (int) (60.0 * _SAMPLE_FEQURENCE / MAX_BEAT);
	/**
	 * Subfolder under each data file's folder that holds its PPG file.
	 */
	private static String PPGDir = "/PPG";
	
	
	/**
	 * 户批处理文件集合
	 */
	public boolean batchProcess(ArrayList<File> files) {
		// Always returned unchanged; failures inside the learning steps are printed or thrown, not
		// reported here.
		boolean result = true;
		int matrixHeight = files.size();
		// Rows are filled per file index by the chosen path; curdata and weights have one row per
		// file.
		double[][] curdata = new double[matrixHeight][];
		double[][] weights = new double[matrixHeight][];
		List<double[]> blockList = null;
		if (_APPROACH_MERGE == 5) {
			blockList = this.batchProcessAsMR(files, curdata, weights);
		} else {
			blockList = this.batchProcessAsList(files, curdata, weights);
		}
		double[][] blocks = blockList.toArray(new double[blockList.size()][]);
		// 通过Pipeline填充截断的序列
		for (Double factors : _SLIDE_STEPS) {
			int window = (int) (_SLIDE_WINDOW * factors);
			sequenceProcess(blocks, window);
		}
		// 通过Pipeline提取关键符号
		{
			SequenceBeanLearning<SlotBean> beanLearning = new CurveLearning();
			beanLearning.finalizeKeywords(true);
		}
		// 通过Pipeline训练模型
		{
			// Truncates each weight to int and reads only the first PPQ_NUMBER values, so every
			// weights row must hold at least PPQ_NUMBER entries.
			int[][] weight = new int[matrixHeight][PPQ_NUMBER];
			for (int i = 0; i < matrixHeight; i++) {
				for (int j = 0; j < PPQ_NUMBER; j++) {
					weight[i][j] = (int) weights[i][j];
				}
			}
			sequenceProcess(curdata, weight);
		}
		sequenceProcess();
		return result;
	}

	/**
	 * 
	 * 使用MapReduce算法，生成所有文件的数据块
	 * 
	 */
	@SneakyThrows
	private List<double[]> batchProcessAsMR(ArrayList<File> files, double[][] curdata, double[][] weights) {
		List<double[]> result = null;
		int matrixHeight = files.size();
		// Synchronized because the mappers that share this list may append blocks to it together.
		List<double[]> blockList = Collections.synchronizedList(new ArrayList<double[]>());
		try (CombineContainer container = new CombineContainer();){
			for (int i = 0; i < matrixHeight; i++) {
				File file = files.get(i);
				// Prepare curve file and PPG file
				String path = file.getParent();
				String srcDataName = file.getAbsolutePath();
				String srcPPQName = path + PPGDir + "/" + FileUtils.getShortName(srcDataName) + "_PPG" + ".txt";
				BlockMapper<SlotBean> mapper = new BlockMapper<SlotBean>();
				Map<String,Object> parameters = new HashMap<String,Object>();
				parameters.put("LR",this);
				parameters.put("STEP",MIN_STEPS);
				parameters.put("FILE",srcDataName);
				parameters.put("PPG",srcPPQName);
				parameters.put("DATA",curdata);
				parameters.put("WT",weights);
				parameters.put("LIST",blockList);
				// IDX tells each mapper which row of DATA and WT belongs to its file.
				parameters.put("IDX",i);
				mapper.setParameters(parameters);
				container.registerMapper(mapper);
			}
			container.run();
			container.close();
		}
		result = blockList;
		return result;
	}


	/**
	 * 
	 * 顺序处理所有文件，生成数据块
	 * 
	 */
	private List<double[]> batchProcessAsList(ArrayList<File> files, double[][] curdata, double[][] weights) {
		List<double[]> result = null;
		int matrixHeight = files.size();
		List<double[]> blockList = Collections.synchronizedList(new ArrayList<double[]>());
		for (int i = 0; i < matrixHeight; i++) {
			File file = files.get(i);
			// Prepare curve file and PPG file
			String path = file.getParent();
			String srcDataName = file.getAbsolutePath();
			String srcPPQName = path + PPGDir + "/" + FileUtils.getShortName(srcDataName) + "_PPG" + ".txt";
			// 读取PPG文件
			weights[i] = calibrate(srcPPQName);
			curdata[i] = (double[]) this.preProcess(srcDataName, srcPPQName).get(0);
			CurveSpliter cs = new CurveSpliter();
			// Splits the curve into blocks at least MIN_STEPS long, with 3 as the third argument
			// to mySplitting.
			double[][] blockss = cs.mySplitting(curdata[i], MIN_STEPS, 3);
			if (_DEBUG_1) {
				this.printHPData(blockss, srcDataName);
			}
			for (int j = 0; j < blockss.length; j++) {
				// Null or empty blocks are dropped, so the list can hold fewer blocks than the
				// splitter returned.
				if (blockss[j] != null && blockss[j].length > 0) {
					blockList.add(blockss[j]);
				}
			}
		}
		result = blockList;
		return result;
	}
	
	private boolean sequenceProcess(double[][] blocks,int window) {
		boolean result = true;
		// One learner is shared by every block in this pass, unlike the weighted pass, which makes
		// one per curve.
		SequenceBeanLearning<SlotBean> beanLearning = new CurveLearning();
		try(CombineContainer container = new CombineContainer()){
			for(double[] sequence:blocks){
				for(int k=0;k<sequence.length;k++){
					// Values are rewritten in place, so the caller's block arrays hold the idlized
					// values afterwards.
					sequence[k] = CurveSpliter.idlize(sequence[k]);
				}
				List<LearningBean<SlotBean>> sbList = SlotBean.arrayToList(sequence);
				SequenceMapper<SlotBean> mapper = new SequenceMapper<SlotBean>();
				Map<String,Object> parameters = new HashMap<String,Object>();
				parameters.put("SQ",sbList);
				parameters.put("LR",beanLearning);
				parameters.put("A",0);
				parameters.put("W",window);
				mapper.setParameters(parameters);
				container.registerMapper(mapper);
			}
			container.run();
			container.close();
			result =  true;
		}catch(Exception e){
			result = false;
			e.printStackTrace();
		}
		return result;
	}
		
	@SneakyThrows
	public String sequenceProcess(double[][] blocks, int[][] weights) {
		String result = "";
		try (CombineContainer container = new CombineContainer();) {
			for (int i = 0; i < blocks.length; i++) {
				double[] sequence = blocks[i];
				int[] weight = weights[i];
				for (int k = 0; k < sequence.length; k++) {
					sequence[k] = CurveSpliter.idlize(sequence[k]);
				}
				List<LearningBean<SlotBean>> sbList = SlotBean.arrayToList(sequence);
				@SuppressWarnings("resource")
				SequenceBeanLearning<SlotBean> beanLearning = new CurveLearning();
				SequenceMapper<SlotBean> mapper = new SequenceMapper<SlotBean>();
				Map<String,Object> parameters = new HashMap<String,Object>();
				parameters.put("SQ",sbList);
				parameters.put("LR",beanLearning);
				parameters.put("A",1);
				parameters.put("WT",weight);
				mapper.setParameters(parameters);
				container.registerMapper(mapper);
			}
			container.run();
			container.close();
		}
		if (_DEBUG_3) {
			result += "[DEBUG-3]Into sequenceProcess(double[][] blocks, int weights[][]) with blocks size : " 
					+ blocks.length + "X" + blocks[0].length;
			System.out.println(result);
		}
		return result;
	}

	public boolean sequenceProcess(){

		boolean result = true;
		if(_DEBUG_3){
			System.out.println("[DEBUG-3]Into sequenceProcess() for PHASE_POST_LEARN");
		}
		@SuppressWarnings("resource")
		SequenceBeanLearning<SlotBean> beanLearning = new CurveLearning();
		List<LearningBean<SlotBean>> sbList = null;
		int approach = 2;
		// An all-zero weight array of length PPQ_NUMBER is passed with a null sequence list for
		// the approach 2 post-learning step.
		int []weights = new int [PPQ_NUMBER];
		beanLearning.learn(sbList, approach, _SLIDE_WINDOW, weights);
		return result;
	}

	private void printHPData(double[][] blockss, String srcDataName) {
		// 输出分割后的数据块
		FileUtils.mkdir(dbgDir);
		String fileName = FileUtils.getShortName(srcDataName);
		// One debug file per source file; the name is built from groups[0] and steps[0].
		String refDataName = dbgDir + "/" + fileName + "_" + groups[0] + "_HP_" + steps[0] + ".txt";
		for (int j = 0; j < blockss.length; j++) {
			double[] refData = blockss[j];
			// The append flag is set, so every block is added after the previous ones, including
			// those from earlier runs.
			TextUtils.writeTextFile(refData, refDataName, true);
		}
	}
	
}
