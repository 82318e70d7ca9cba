/*
 * Searches segmentation parameters for the values that give the lowest error score on images,
 * where the error is computed by getError from recognition results. One path tunes each cell of a
 * ParametersMatrix by golden-section search inside integer bounds, and the single-image entry
 * point widens those bounds outward while the error keeps falling. A second path runs Bayesian
 * optimization over ModelBayesianGraph parameters, using the sample methods and the negated
 * lossFunction as callbacks. A third scores a list of candidate parameter strings and their
 * average. Parameters must be applied before each recognize or process call, because the score
 * reflects whatever values are active at that moment.
 */
package ai.bp;

import ai.assertion.image.ImageAssertor;
import ai.bp.matrix.ParametersMatrix;
import ai.bp.matrix.RandomMatrix;
import ai.bp.target.BpTargetByAreaCount;
import ai.bp.target.BpTargetByAreaRatio;
import ai.bp.target.BpTargetByCrossEntropy;
import ai.bp.target.BpTargetByMaxAreaSize;
import ai.bp.target.BpTargetByMiddleOval;
import ai.bp.utils.ModelBayesianGraph;
import ai.bp.utils.SplitParametersGraph;
import ai.graph.Area;
import ai.optimizer.Function;
import ai.optimizer.SampleMethod;
import ai.optimizer.bo.BayesianOptimization;
import ai.service.imp.ImageProcess;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * <p>BP算法（BackPropagation Algorithm）反向传播算法，此算法提供方便的特征参数搜索工具</p>
 * 
 * <p>调整策略是根据搜索空间来分别调整每一个参数，以更新后的误差大小为反馈，
 * 确定是否调整当前变化的参数值。 此过程分为两步：</p>
 * <strong>1)</strong>在当前空间中找到一个合适的参数<br />
 * <strong>2)</strong>判断是否需要缩放参数实现参数搜索<br /><br />
 * 
 */
public class ImageSplitBP {
	//影响算法的关键因素：
	//1 error_function
	//2 sample_function
	
	private static boolean _DEBUG_1 = true && true;
	/**
	 * Only the first debug flag is true, since each later flag is ANDed with false.
	 */
	private static boolean _DEBUG_2 = _DEBUG_1 && false;
	private static boolean _DEBUG_3 = _DEBUG_2 && false;
	private static boolean _DEBUG_4 = _DEBUG_3 && false;
	private static boolean _DEBUG_5 = _DEBUG_4 && false;
	
	/**
	 * Equals (sqrt(5) - 1) / 2. It places the two golden-section probes near 38% and 62% of the
	 * interval.
	 */
	private static final double goldenRatio = 0.6180339887498949;
	
	/**
	 * Labels debug result files. It is reset per single-image run and incremented for each
	 * accepted improvement.
	 */
	private int count;
	
    /**
     * 图像目标函数误差计算编号设定（可在此添加扩展的误差计算方法）
     */
    private static final int _APPROACH_BP_TARGET = 4;
	
	/**
	 * 调整结果（根据指定的图像，调整系统内部参数使得识别结果最优）
	 * 
	 * @param image 指定图像路径
	 */
	public void adjustParameters(String image) {
		// Resets the file label so each image's debug outputs number from the start.
		this.count = 0;
		
		//初始化的最大搜索空间
		int[][] mins = RandomMatrix.getMins();
		int[][] maxs = RandomMatrix.getMaxs();
		//首先在初始化的搜索空间中找到最优解（注意：此状态可能是一个局部最优解）（获取当前误差作为参考）
		double error = adjustParameters(image, mins, maxs);
		//扩展一侧的搜索空间
        //推测完成扩展位置后，按此位置作为分割上界
		int[][] lmins = EstimateGraph.extendLeftInterval(mins, maxs);
		// The left extension searches between lmins and mins, and the right one between maxs and
		// rmaxs. Exploration continues while either side beats the least error so far, and each
		// side that does searches on beyond the interval it searched last.
		double lerror = adjustParameters(image, lmins, mins);
		//扩展一侧的搜索空间
        //推测完成扩展位置后，按此位置作为分割下界
		int[][] rmaxs = EstimateGraph.extendRightInterval(mins, maxs);
		// The right extension searches from the old upper bound out to the newly estimated one, so
		// it does not overlap the first pass.
		double rerror = adjustParameters(image, maxs, rmaxs);
        //根据调整后的误差情况，决定是继续往此方向扩张，还是终止扩张 
		mins = lmins;
		// Widening both bounds means the next extensions start from the outermost edges searched
		// so far.
		maxs = rmaxs;
		
		//1 如果左侧误差更小，那么继续扩展左侧空间
		//2 如果右侧误差更小，那么继续扩展右侧空间
		//3 如果空间和原有误差都不小于，那么终止探索
		while (lerror < error || rerror < error) {
			if (lerror < error) {
				error = lerror;
				lmins = EstimateGraph.extendLeftInterval(mins, maxs);
				lerror = adjustParameters(image, lmins, mins);
			}
			// This is checked against error after a left improvement may already have lowered it
			// in the same pass, so the right side must beat that newer value.
			if (rerror < error) {
				error = rerror;
				rmaxs = EstimateGraph.extendRightInterval(mins, maxs);
				rerror = adjustParameters(image, maxs, rmaxs);
			}
			mins = lmins;
			maxs = rmaxs;
		}
	}
	
	/**
	 * 调整结果（根据指定的图像，调整系统内部参数使得识别结果最优）<br />
	 * 使用贝叶斯方法（Bayesian Optimization Algorithm）进行尝试
	 * 
	 * @param images 指定图像路径列表
	 */
	public void adjustParameters(String[] images) {
		//　完成模型到BP参数的映射
		ModelBayesianGraph modelParam = new ModelBayesianGraph();
		//　查看初始化值点
		double[] paras = modelParam.getParas();
		// The loss at the current parameters becomes the optimizer's first observed point.
		double y = lossFunction(images, paras);
		//　查看模型参数
		System.out.println(modelParam.stringParamsTag());
		//　完成BO的手动实现过程
		final String[] tmp = images;//传递image
		// Starts the optimizer with one observed point; new candidates come from
		// ModelBayesianGraph sampling and are scored by lossFunction.
		BayesianOptimization bo = new BayesianOptimization(new double[][] {paras}, new double[] {y}, new SampleMethod() {
			@Override
			public double[] callback() {
				return ImageSplitBP.this.sample();
			}

			@Override
			public double[][] callback(int n) {
				return ImageSplitBP.this.sample(n);
			}
		}, new Function() {
			@Override
			public double callback(double[] params) {
				return ImageSplitBP.this.lossFunction(tmp, params);
			}
		});
		
		//循环迭代过程
        int n = 0;
        // Because of short-circuiting, n increments only on passes where terminate() is true, so
        // after termination up to n_iter more steps still run.
        while (!bo.terminate() || n++ < n_iter) {
            double[] params = bo.optimizeOneStep();
            modelParam.update(params);
            //　查看模型参数
            if (_DEBUG_1) {
            	System.out.println(modelParam.stringParamsTag());
            }
        }
        //result
        double[] optiParam = bo.exportBest();
		// Applies the best point found, overwriting the last stepped parameters.
		modelParam.update(optiParam);
	}
	
    //迭代次数
    private static final int  n_iter = 10;
	
	/**
	 * 调整结果（根据指定的图像，调整系统内部参数使得识别结果最优）
	 * 
	 * @param image 指定图像路径
	 * @param mins 参数空间的最小值
	 * @param maxs 参数空间的最大值
	 * 
	 * @return 最小误差值
	 */
	public double adjustParameters(String image, int[][] mins, int[][] maxs) {
		// Error of the unmodified parameters is the baseline; each cell change is kept only if it
		// does not make that worse.
		SplitParametersGraph spg = new SplitParametersGraph();
		ParametersMatrix pm = spg.getParamsMatrix();
		//获取图像默认参数
		int[][] parameters = pm.getMatrix(1);
		
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		//从识别结果开始
		Map<String, Object> recgResults = ImageProcess.recognize(image);
		//评价函数，对识别结果作出评判
        double minError = getError(image, recgResults);
        
        // Writes the baseline result under the current count before any parameter changes.
        if(_DEBUG_1) {
        	@SuppressWarnings("unchecked")
			List<Area<Integer>> finalAreas = (List<Area<Integer>>)recgResults.get("AREAS");
        	int index = 1;
        	int height = (int) recgResults.get("H");
        	int width = (int) recgResults.get("W");
        	double[] output = new double[0];
    		if(_DEBUG_2 && finalAreas != null) {
    			for (Area<Integer> area : finalAreas) {
    				if (area.size() < 500) continue;
    				printFrontAreas(area, image, height, width, "" + (index++), count);
    			}
    		}
    		spg.writeResultFile(image, output, count, minError);
        }
        
        //循环调整每一个参数
        for (int j = 0; j < parameters[0].length; j++) {
        	// Columns are the outer loop, so every row is tuned for column 0 before any row moves
        	// to column 1.
        	for (int i = 0; i < parameters.length; i++) {
        		//备份当前值
        		int[] defaultValue = new int[parameters[i].length];
        		// Keeps the row's values so setParameters can rebuild the row and a rejected
        		// change can be restored.
        		System.arraycopy(parameters[i], 0, defaultValue, 0, defaultValue.length);
        		//获取当前最小值和最大值
        		int min = mins[i][j];
        		// The bound arrays are indexed like the parameter matrix, so they must have at
        		// least its shape.
        		int max = maxs[i][j];
        		//通过黄金分割法进行参数值的预估
        		int a = max - (int)((max - min) * goldenRatio);
        		// For min 0 and max 10, a = 10 - 6 = 4 and b = 0 + 6 = 6.
        		int b = min + (int)((max - min) * goldenRatio);
        		// Narrows until the probes are within 1. In the example, fa < fb gives [0, 6],
        		// then a = 6 - 3 = 3 and b = 3, which stops the loop.
        		while (Math.abs(b - a) > 1) {
        			SplitParametersGraph.setParameters(pm, defaultValue, i, j, a);
        			double fa = getError(image, ImageProcess.recognize(image));
        			SplitParametersGraph.setParameters(pm, defaultValue, i, j, b);
        			double fb = getError(image, ImageProcess.recognize(image));
        			// A lower score at a keeps the lower part [min, b]; otherwise (ties too) it
        			// keeps [a, max].
        			if (fa < fb) {
        				max = b;
        			} else {
        				min = a;
        			}
        			//更新a和b，提供一个新区间（这里值得注意的是可以有效缩减搜索范围）
        			a = max - (int)((max - min) * goldenRatio);
        			b = min + (int)((max - min) * goldenRatio);
        		}
        		//两点不断逼近，停止时，最后较小的作为当前参数
        		SplitParametersGraph.setParameters(pm, defaultValue, i, j, a);
        		// Both final probes are evaluated, because the loop leaves the last applied value
        		// unscored.
        		double fa = getError(image, ImageProcess.recognize(image));
        		SplitParametersGraph.setParameters(pm, defaultValue, i, j, b);
        		double fb = getError(image, ImageProcess.recognize(image));
        		//如果调整后的误差过大，那么复原为调整前的结果
        		if ((minError < fa) && (minError < fb)) {
        			//回滚到默认参数
    				for (int k = 0; k < defaultValue.length; k++) {
    					// Restores the whole row from the backup when both probes score worse than
    					// the best so far.
    					pm.setParameter(i, k, defaultValue[k]);
    				}
        		} else {
        			//更新最优参数，并打印当前可视化结果，以备检查
        			if (fa < fb) {
        				// b was applied last, so a must be applied again when it is the better
        				// probe.
        				SplitParametersGraph.setParameters(pm, defaultValue, i, j, a);
    					minError = fa;
    				} else {
    					// b is already the applied value, so only the error needs updating.
    					minError = fb;
    				}
        			if (_DEBUG_1) {
        				recgResults = ImageProcess.recognize(image);
                		@SuppressWarnings("unchecked")
						List<Area<Integer>> finalAreas = (List<Area<Integer>>)recgResults.get("AREAS");
                		int index = 1;
            			count++;
                    	int height = (int) recgResults.get("H");
                    	int width = (int) recgResults.get("W");
                    	double[] output = new double[0];
                		if(_DEBUG_2 && finalAreas != null) {
                			for (Area<Integer> area : finalAreas) {
                				if (area.size() < 500) continue;
                				printFrontAreas(area, image, height, width, "" + (index++), count);
                			}
                		}
                		spg.writeResultFile(image, output, count, minError);
        			}
        		}
        		
    			//过程监控，保存（全参数校验后）进入下一个参数
    			System.out.println("[" + sdfDate.format(new Date()) + "] " + "*****************[" + i + ", " + j + "]**************");
    		}
        }
		
		// Error after all cells are tuned; the expansion loop compares these values between
		// intervals.
		return minError;
	}
    
    /**
     * 根据指定的目标函数计算误差
     * 
     * @param target 目标图像
     * @param data 数据
     * 
     * @return 误差
     */
    public double getError(String target, Map<String, ?> data) {
    	IBPTarget bpTarget = null;
        // The constant selects cross-entropy, and a new target object is built on every call.
        switch (_APPROACH_BP_TARGET) {
	        case 0:
	        	bpTarget = new BpTargetByAreaCount();
	        	break;
	        case 1:
	        	bpTarget = new BpTargetByMaxAreaSize();
	        	break;
	        case 2:
	        	bpTarget = new BpTargetByAreaRatio();
	        	break;
	        case 3:
	        	bpTarget = new BpTargetByMiddleOval();
	        	break;
	        case 4:
	        	bpTarget = new BpTargetByCrossEntropy();
	        	break;
	        default:
	        	break;
        }
        return bpTarget.calcError(target, data);
    }
	
	/**
	 *　获取最优参数
	 * 
	 * @param imageList 图像列表
	 * @param paramsList 候选参数列表
	 * @param rootPath 图像根目录
	 * @return 误差最小的参数（候选参数或其平均值）
	 */
	public String getMinErrorParameters(ArrayList<String> imageList, 
			ArrayList<String> paramsList, String rootPath) {
		//设置默认最大值
    	double minError = Double.MAX_VALUE;
    	// Stays null only if no summed error is below Double.MAX_VALUE.
    	String minErrorParams = null;
    	SplitParametersGraph spg = new SplitParametersGraph();
    	// Each candidate is applied in turn, and its errors are summed over all images under
    	// rootPath.
    	for (int i = 0; i < paramsList.size(); i++) {
    		double tempError = 0.0;
    		//更新指定参数
    		spg.updateParameter(paramsList.get(i));
			for (int j = 0; j < imageList.size(); j++) {
				tempError += getError(imageList.get(j), 
						ImageProcess.recognize(rootPath + "/" + imageList.get(j)));
			}
			// Strict comparison keeps the earlier candidate on a tie.
			if (tempError < minError) {
				minError = tempError;
				minErrorParams = paramsList.get(i);
			}
    	}
    	double tempError = 0.0;
    	// The candidates' average is tried as one more option and wins only with a strictly lower
    	// total.
    	String averageParameters = SplitParametersGraph.getAverageParameters(paramsList);
		spg.updateParameter(averageParameters);
		for (int j = 0; j < imageList.size(); j++) {
			tempError += getError(imageList.get(j), 
					ImageProcess.recognize(rootPath + "/" + imageList.get(j)));
		}
		if (tempError < minError) {
			minError = tempError;
			minErrorParams = averageParameters;
		}
		// When this returns, the average parameters are still applied, whichever string was
		// chosen.
		return minErrorParams;
	}
	
	//采样一个点
	public double[] sample() {
		ModelBayesianGraph modelParam = new ModelBayesianGraph();
		// A new ModelBayesianGraph is built per call, and its sample supplies the point.
		return modelParam.sample();
	}
	
	//采样n个点
	public double[][] sample(int i) {
		ModelBayesianGraph modelParam = new ModelBayesianGraph();
		return modelParam.sample(i);
	}
	
	//目标函数
	public double lossFunction(String[] images, double[] params) {
		ModelBayesianGraph modelParam = new ModelBayesianGraph();
		modelParam.update(params);
		
		// Sums the errors of all images; with an empty array the loss is 0.
		double loss = 0f;
		for (int i = 0; i < images.length; i++) {
			//完成对图像的处理
			Map<String, Object> recgResults = ImageProcess.process(images[i]);
			//目标函数需要读取文件ID
			recgResults.put("id", images[i]);
			//评价函数，对识别结果作出评判 
	        double ce = getError(images[i], recgResults);
	        loss += ce;
		}
		//打印评估结果
		if (_DEBUG_1) {
			System.out.println("loss:" + loss);
		}
		// The optimizer maximizes, so a summed error of 3.5 is returned as -3.5.
		return -loss;//转化为最大优化问题
	}
	
	// Print front areas for debug
	private void printFrontAreas(Area<Integer> area, String imgFile,
			int height, int width, String label, int index) {
		// The index is passed as a string label for the output file.
		ImageAssertor.printFrontAreas(area, imgFile, height, width,
				label, "" + index);
	}
	
}
