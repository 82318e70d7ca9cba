/*
 * Defines a splitter that turns text and a priority into lists keyed by name.
 */
package ai.mr;

import java.util.List;
import java.util.Map;

/**
 * 把输入文本切分成带前缀的关键字组
 */
public interface ISpliter {

	Map<String, List<?>> mySplitting(String text, int priority);
}
