/*
 * Extends SequenceBeanLearning for NormalizableBean with array-based and list-based pre-learn,
 * learn and post-learn steps plus analysis. As written, each of these returns null, apart from the
 * array form of doLearn, which returns 0. No step reads its arguments, so callers must cope with a
 * null result.
 */
package ai.learning.impl;

import ai.dao.learning.LearningDao;
import ai.learning.LearningBean;
import ai.learning.bean.NormalizableBean;
import ai.learning.seq.SequenceBeanLearning;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Image learning; the learning steps are not implemented yet.
 */
public class ImageLearning extends SequenceBeanLearning<NormalizableBean> {

	/**
	 * Matrix size
	 */
	protected final static int NUM_GRANULARITY = 13;
	/**
	 * Object or content learning
	 */
	protected static LearningDao ldObject = null;
	/**
	 * Structure or link learning
	 */
	protected static LearningDao ldLink = null;

	static {
		// Runs once per class load, so every instance shares the same two DAOs.
		ldObject = new LearningDao();
		ldLink = new LearningDao();
	}

	public HashMap<String, Double> preLearn(LearningBean[][] lb) {
		HashMap<String, Double> result = null;
		return result;
	}

	/**
	 * Returns 0 whatever array it is given.
	 */
	public int doLearn(LearningBean[][] lb) {
		int result = 0;
		return result;
	}

	public TreeMap<LearningBean, Double> postLearn(LearningBean[][] lb) {
		TreeMap<LearningBean, Double> result = null;
		return result;
	}

	public Map<String, Double> preLearn(List<LearningBean<NormalizableBean>> lb, int window) {
		Map<String, Double> result = null;
		return result;
	}

	public Map<String, Integer> doLearn(List<LearningBean<NormalizableBean>> lb, int window, int[] weight) {
		Map<String, Integer> result = null;
		return result;
	}

	public Map<String, Double> postLearn() {
		Map<String, Double> result = null;
		return result;
	}

	@Override
	public double[] analysis(List<LearningBean<NormalizableBean>> lbList, int window, int numIndicators) {
		double[] result = null;
		return result;
	}

}
