package ai.seq.mr.container;

import ai.mr.container.BaseContainer;

/**
 * Runs the sequence mappers (blocks of curves, learning phases) in parallel; run() returns when all
 * are done. close() may be called more than once.
 */
public class CombineContainer extends BaseContainer<Object> {
}
