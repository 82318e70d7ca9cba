/*
 * Holds the training steps shared by the subclasses, which each supply their own bpProcess.
 * filterFiles keeps only the images that have ground truth, initializing GroundTruthUtils from the
 * truth path on the way. calcLoss then queries those truth vectors by file name and averages the
 * cross-entropy against the parsed diagnoses. initOptimizer seeds a Bayesian optimizer with the
 * parameters and negated losses of the saved models, and draws new parameters through
 * ModelBayesianGraph sampling.
 */
package ai.training.bp;

import ai.bp.target.BpTargetByCrossEntropy;
import ai.bp.utils.ComprehenseUtils;
import ai.bp.utils.GroundTruthUtils;
import ai.bp.utils.ModelBayesianGraph;
import ai.exception.SizeException;
import ai.optimizer.SampleMethod;
import ai.optimizer.bo.BayesianOptimization;
import ai.utils.AiGlobal;
import ai.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public abstract class BPTraining {
	/**
	 * The static block below turns on only _DEBUG_1.
	 */
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	static{ 
		_DEBUG_1 = true;
	}
	
	/**
	 * 返回最优化模型结果，训练神经网络过程
	 * @return 
	 */
	public abstract String bpProcess(String rootPath, String candiatePath);
	
	/**
	 * 用简单函数来计算损失函数
	 * @param results
	 * @return
	 * @throws SizeException
	 */
	public double calcLoss(ConcurrentMap<String, Object> results) throws SizeException{
		// Each entry maps a file name to its diagnosis string. Entries whose diagnosis is null or
		// parses to no probabilities are noted in message and skipped, and only the rest add to
		// loss and N.
		double loss = 0D;
		int N = 0; //有效比较对的数目
		String message = "";
		for (Map.Entry<String, Object> result : results.entrySet()) {
			String diagnose = (String)result.getValue();
			if (diagnose == null) {
				message += "Error: "+result.getKey()+" may not exists"+"\n";
				continue;
			}
			
			// 解析诊断结果
			double[] p = ComprehenseUtils.comprehense(diagnose);
			if (p == null || p.length == 0) {
				message += ("解析:"+diagnose +" 出现错误,"+"或者 "+result.getKey() +" 未知结果"+"\n");
				continue;
			}
			
			// 得到真实值
			double[] t = GroundTruthUtils.getCategropy(result.getKey());
			
			// BP的损失函数
			double oneloss = BpTargetByCrossEntropy.crossEntropy(t,p);
			if (_DEBUG_1) {
				System.out.println(result.getKey() + " truth: " + Arrays.toString(t) + " predict: " + Arrays.toString(p) + " loss:" + oneloss);
			}
			loss += oneloss;
			++N;
		}

		// The batch is rejected when N is at most a tenth of the entries. With 20 entries, 2
		// usable pairs give 2 <= 2.0 and throw, while 3 give loss/3. An empty map gives 0 <= 0 and
		// throws, so the division below never has N = 0.
		if (N <= results.size()*0.1) {
			message = "可供参考的预测少于batch大小的90%，不能作为一个先验证条件，将不记录模型" + "\n" + message;
			throw new SizeException(message);
		}
		if (_DEBUG_1) {
			System.out.println("[Debug]可供参考的预测数："+ N +"/"+results.size());
		}
		return loss / N;
	}
	
	/**
	 * 根据模型参数信息随机取样
	 * @param modelParam
	 * @return
	 */
	public double[] sample(ModelBayesianGraph modelParam) {
		return modelParam.sample();
	}
	
	/**
	 * 多重采样，一次性抽取多个模型
	 * @param modelParam
	 * @param i
	 * @return
	 */
	public double[][] sample(ModelBayesianGraph modelParam, int i) {
		return modelParam.sample(i);
	}
	
	public BayesianOptimization initOptimizer() {
		List<ModelBayesianGraph> lst = new ArrayList<ModelBayesianGraph>();
		
		// 枚举模型文件
		File dir = new File(AiGlobal.MODEL_DIR);
		// Creating the directory first means listFiles is called on a directory that exists even
		// on a first run.
		dir.mkdirs();
		File[] modelPath = dir.listFiles();
		if (_DEBUG_1) {
			System.out.println("[DEBUG-1]Model files listed : ");
			for(File f : modelPath){
				System.out.println(f.getName());
			}
			System.out.println();
		}
		
		// 载入模型，失败的略过
		for(File f : modelPath){
			ModelBayesianGraph tmpModel = new ModelBayesianGraph();
			// Files that fail to load are skipped, so row idx of priorX and priorY belongs to the
			// idx-th model that loaded, in listing order.
			if (tmpModel.load(f.getAbsolutePath())) {
				lst.add(tmpModel);
			}
		}
		
		// 已载入模型的参数与损失
		double[][] priorX = new double[lst.size()][];
		double[] priorY = new double[lst.size()];
		int idx = 0;
		for (ModelBayesianGraph tmpModel : lst) {
			priorX[idx] = tmpModel.getParas();
			priorY[idx] = -tmpModel.getLoss(); // the optimizer maximizes
			++idx;
		}
		
		// 使用贝叶斯优化器优化bp
		if (_DEBUG_1) {
			System.out.println("Successfully load " + priorX.length +"  models, computing next X"); 
		}
		// The sampling callbacks draw from a ModelBayesianGraph created once per optimizer with no
		// file loaded, not from any of the loaded models.
		BayesianOptimization bo = new BayesianOptimization(priorX, priorY, new SampleMethod(){
			ModelBayesianGraph model;
			{
				model = new ModelBayesianGraph();
			}
			public double[] callback() {
				return sample(model);
			}
			public double[][] callback(int n) {
				return sample(model, n);
			}
		}, null);
		return bo;
	}
	
	public List<String> filterFiles(String rootPath) {
		// 列出rootPath中的文件
		ArrayList<File> files = FileUtils.getListFiles(rootPath);
		List<String> fileNames = new ArrayList<String>();
		
		// 取得基准
		GroundTruthUtils.init(AiGlobal.TRUTH_PATH);
		
		for (File file : files) {
			// 过滤
			if (GroundTruthUtils.exists(file.getName())) {
				// Only the bare file name is kept, without its directory.
				fileNames.add(file.getName());
			} else {
				System.out.println(file.getName() + " 没有关于这个图片的真实数据，略过");
			}
		}
		return fileNames;
	}
	
	public void printBatchs(int[][] batches) {
		// Prints the length of each batch; batches of 3 and 2 indices print "[3, 2]" inside the
		// message.
		int[] batch_size = new int[batches.length];
		for (int i = 0; i<batches.length; i++) {
			batch_size[i] = batches[i].length;
		}
		System.out.println("总共包含" + Arrays.toString(batch_size) + " 的batch");
	}
	
}
