/*
 * Runs batched training that tunes a model's parameters from a loss: the files under a root path
 * are grouped into batches and the subclass's batchTraining handles each batch. Each batch's
 * results are scored by calcLoss, then logged and dumped. A shared BayesianOptimization is fed the
 * parameter vector and the loss, and it proposes the next parameters for the model. The optimizer
 * is static, so every instance and every call shares it and its history.
 */
package ai.training.bp;

import ai.bp.matrix.RandomMatrix;
import ai.bp.utils.ModelBayesianGraph;
import ai.exception.SizeException;
import ai.optimizer.bo.BayesianOptimization;
import ai.utils.AiGlobal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * 有损处理模板
 *
 */
@SuppressWarnings("unused")
public abstract class BPTrainingLossly extends BPTraining{
	private static boolean _DEBUG_1 = true;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	
	/**
	 * Number of passes over the whole batch list.
	 */
	private static int echo_size = 1;
	
	/**
	 * Created lazily on the first scored batch and kept across calls; that first batch is only
	 * used to create it and is never passed to update.
	 */
	private static BayesianOptimization bo = null;
	public String lossProcess(String rootPath, Map<Object, Object> map,ModelBayesianGraph model) {
		List<String> fileNames = this.filterFiles(rootPath);
		int M = fileNames.size();
		// Batches are built from file indices 0..M-1 with 100 as the size argument; each row is
		// then handed to batchTraining.
		int [][]batches = RandomMatrix.batchGenerate(M, 100);
		if(_DEBUG_1){
			printBatchs(batches);
		}
		for (int echo = 0; echo < echo_size; echo++) {
			for (int i = 0; i < batches.length; i++) {
				ConcurrentMap<String, Object> results = batchTraining(fileNames,batches[i],rootPath);
				double y;
				try {
					y = calcLoss(results);
					// X is read before model.update, so the pair (X, y) given to the optimizer
					// holds the parameters that produced this loss.
					double[] X = model.getParas();
					if(_DEBUG_1){
						System.out.println("完成一个batch...");
						System.out.println("当前loss:" + y);
						System.out.println("当前参数:" + model.stringParamsTag());
					}
					model.setLoss(y);
					model.predictlog(AiGlobal.PREDICT_LOG_DIR + "log_" + System.currentTimeMillis()+ ".txt", "当前loss:" + y+ "\r\n" + model.stringParamsTag(),results);
					model.dump(AiGlobal.MODEL_DIR + "model_" + System.currentTimeMillis()+ ".txt",results);
					if(bo==null){
						bo = initOptimizer();
					}else{
						// The loss is negated, so a lower loss reaches the optimizer as a higher
						// value.
						bo.update(X, -y);
					}
					double[] newParas = bo.guess();
					model.update(newParas);
					// Publishes the proposed parameters to the caller through the shared map under
					// the key "paras".
					map.put("paras", newParas);
					model.dump(AiGlobal.CANDIATE_MODEL,results);
					System.out.println("开始下一个batch...\n");
				} catch (SizeException e) {
					e.printStackTrace();
				}
			}
		}
		return "BP is done!";
	}
	/**
	 * Subclasses train on the files whose indices are listed in batch and return the results that
	 * calcLoss scores.
	 */
	public abstract ConcurrentMap<String, Object> batchTraining(List<String> fileNames, int[] batch,
			String rootPath);
}
