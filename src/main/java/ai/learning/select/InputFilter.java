package ai.learning.select;

import java.util.Collection;

/**
 * Makes a result of R from input texts.
 */
public interface InputFilter<R> {

	R filter(Collection<String> inputs);
}
