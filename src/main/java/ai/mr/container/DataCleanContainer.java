/*
 * A container whose thread count is fixed when it is constructed.
 */
package ai.mr.container;

public class DataCleanContainer extends BaseContainer<Object> {

	public DataCleanContainer(int threads) {
		super(threads);
	}
}
