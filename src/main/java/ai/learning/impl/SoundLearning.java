/*
 * A learning class on normalizable beans in which every learning and analysis method returns null
 * or 0 without reading its arguments. A static block creates two LearningDao objects once at class
 * load, and they are shared by all instances and subclasses.
 */
package ai.learning.impl;

import ai.dao.learning.LearningDao;
import ai.learning.LearningBean;
import ai.learning.bean.NormalizableBean;
import ai.learning.seq.SequenceBeanLearning;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * NOT IMPLEMENTED FOR SOUND LEARNING
 */
public class SoundLearning extends SequenceBeanLearning<NormalizableBean> {

    protected static final int NUM_GRANULARITY = 13;

    protected static LearningDao ldObject = null;
    protected static LearningDao ldLink = null;

    static {
        ldObject = new LearningDao();
        ldLink = new LearningDao();
    }

    public SoundLearning() {

    }

    public List<String> preLearn(LearningBean[] lb) {
        List<String> result = null;
        return result;
    }

    /**
     * Always 0, whatever beans are passed.
     */
    public int doLearn(LearningBean[] lb) {
        int result = 0;
        return result;
    }

    public TreeSet<LearningBean> postLearn(LearningBean[] lb) {
        TreeSet<LearningBean> result = null;
        return result;
    }

    public Map<String, Double> preLearn(List<LearningBean<NormalizableBean>> lb, int window) {
        Map<String, Double> result = null;
        return result;
    }

    public Map<String, Integer> doLearn(List<LearningBean<NormalizableBean>> lb, int window, int weight[]) {
        Map<String, Integer> result = null;
        return result;
    }

    public Map<String, Double> postLearn() {
        Map<String, Double> result = null;
        return result;
    }

	public HashSet<String> preLearn(String stockCode, LearningBean[] beanSequence) {
		
		return null;
	}
	
	/**
	 * Callers get null here, not an array of numIndicators values.
	 */
	@Override
	public double[] analysis(List<LearningBean<NormalizableBean>> lbList, int window, int numIndicators){
		double[] result = null;
		
		return result;
	}
}
