package ai.learning;

/**
 * One unit of a learned sequence (a slot of a curve, a word of a text, ...). The learners join the
 * units' toString() with single spaces to make their keys, so a bean's toString() is its token.
 */
public interface LearningBean<T> {
}
