package ai.learning.dao;

import static ai.service.Services.query;
import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ai.distribute.computeEngine.RMIComputeEngineController;
import ai.learning.bean.NormalizableBean;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

/**
 * K-line sticks through DelegationDao.saveRepObjects: the StockClassificationCommand gives each a category
 * id (a repeated stick its stick's id, an outlier a new one) and the DgtDaoThread daemon writes the
 * categories and their counts to ai_temp_numbers through RepDao_Mapper.
 */
class DelegationDaoTest {

	@AfterEach
	void stopDaemonAndRemoveRows() throws Exception {
		int maxCount = DgtDaoThread.MaxCount;
		DgtDaoThread daemon = DelegationDao.rpThread;
		DgtDaoThread.MaxCount = 0;
		if (daemon != null) {
			daemon.join();
		}
		DgtDaoThread.MaxCount = maxCount;
		new RMIComputeEngineController().clearAll("stock");
		sql("DELETE FROM ai_temp_numbers WHERE tid IN (0, 1)");
	}

	@Test
	@Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD) // saveRepObjects waits for its command's result
	void sticksGetCategoryIdsAndTheDaemonWritesTheirCounts() throws Exception {
		// the fourth, within the spread of the values so far, joins the category of the nearest stick
		List<String> ids = new DelegationDao<NormalizableBean>().saveRepObjects(List.of(new NormalizableBean(1, -1, 0, 0.5),
				new NormalizableBean(1, -1, 0, 0.5), new NormalizableBean(9, 5, 6, 8), new NormalizableBean(8, 4, 5, 7)));
		assertEquals(List.of("0", "0", "1", "1"), ids);

		String rows = "SELECT GROUP_CONCAT(CONCAT_WS(' ', tid, open_percent, close_percent, high_percent, low_percent, k_count)"
				+ " ORDER BY tid) FROM ai_temp_numbers WHERE tid IN (0, 1)";
		String expected = "0 0 0.5 1 -1 2,1 6 8 9 5 2";
		for (int i = 0; i < 100 && !expected.equals(query(rows)); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, query(rows));
	}

	@Test
	void aDaemonWhoseFlushFailsGivesUpItsSlot() {
		DgtDaoThread daemon = new DgtDaoThread();
		daemon.setMR("ai.mr.mapper.basic.Num_And_Des_Mapper"); // fails on the flush's parameters
		DelegationDao.rpThread = daemon;
		new RMIComputeEngineController().getLocalMap("stock", "stockId").put(new NormalizableBean(1, -1, 0, 0.5), 0);
		daemon.run();
		assertNull(DelegationDao.rpThread);
	}
}
