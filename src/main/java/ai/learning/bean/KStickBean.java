package ai.learning.bean;

import ai.learning.LearningBean;

/**
 * One stick of a K-line: the first, last, highest and lowest value of a period.
 */
public interface KStickBean<T> extends LearningBean<T> {

	double getInitialValue();

	double getFinalValue();

	double getMaxValue();

	double getMinValue();
}
