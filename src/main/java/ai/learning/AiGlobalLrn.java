package ai.learning;

import java.util.concurrent.TimeUnit;

/**
 * Settings of the learning pools.
 */
public interface AiGlobalLrn {
	int _DEBUG_LEVEL = 1;
	TimeUnit POOL_WAIT_UNIT = TimeUnit.SECONDS;
}
