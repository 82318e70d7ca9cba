/*
 * Extends image learning with stub hooks: each of the three learning methods that take a single
 * bean returns 0 without reading it. Two DAOs are created once, when the class loads.
 */
package ai.learning.impl;

import ai.dao.learning.LearningDao;
import ai.learning.LearningBean;

public class VideoLearning extends ImageLearning {

    protected static final int NUM_GRANULARITY = 13;

    protected static LearningDao ldObject = null;
    protected static LearningDao ldLink = null;

    static {
        ldObject = new LearningDao();
        ldLink = new LearningDao();
    }


    public int preLearn(LearningBean lb) {
        int result = 0;
        return result;
    }

    public int doLearn(LearningBean lb) {
        int result = 0;
        return result;
    }

    public int postLearn(LearningBean lb) {
        int result = 0;
        return result;
    }

}
