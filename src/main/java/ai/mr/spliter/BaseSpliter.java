/*
 * Empty abstract base for splitters; concrete subclasses must implement ISpliter's abstract
 * methods themselves.
 */
package ai.mr.spliter;

import ai.mr.ISpliter;

public abstract class BaseSpliter implements ISpliter {
}
