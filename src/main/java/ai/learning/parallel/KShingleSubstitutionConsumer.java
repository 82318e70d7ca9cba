package ai.learning.parallel;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.FrequencyTable;
import ai.dao.asynchron.PooledPhrase;
import ai.dao.asynchron.SelectedPhrasePool;
import ai.dao.asynchron.ShingleThresholdDao;
import ai.dao.asynchron.StandardCommonPhrasePool;
import ai.learning.text.SubstitutionString;
import ai.mr.pipeline.Consumer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts k-shingles (by their text, toFullString()) into a frequency table, in batches of 4096
 * texts (and what is left at cleanup()). After a batch, each of its texts whose frequency reaches
 * the threshold of its dimension (its count of characters) is a selected phrase: it goes into the
 * phrase pool ai_pool_phrase (SelectedPhrasePool), waiting for factor learning and automatic node
 * generation. The threshold is 4 times the mean frequency of the dimension (ShingleThresholdDao),
 * and at least 5. Safe for several threads.
 */
public class KShingleSubstitutionConsumer implements Consumer<SubstitutionString> {

	private static final int FLUSH_SIZE = 4096;
	private static final double MIN_FREQUENCY = 5;
	private static final double THRESHOLD_RATIO = 4.0;

	protected String dbFreq = AiGlobalDB.temporaryDB;

	private final FrequencyTable<Double> freqTable;
	private final ShingleThresholdDao thresholdDao;
	private final StandardCommonPhrasePool phrasePool = new SelectedPhrasePool(1);

	/** text -> occurrences not counted into the table yet */
	private Map<String, Double> buffer = new HashMap<String, Double>();

	/** The texts this consumer has put into the phrase pool. */
	private final Set<String> submitted = ConcurrentHashMap.newKeySet();

	public KShingleSubstitutionConsumer(FrequencyTable<Double> freqTable, ShingleThresholdDao thresholdDao) {
		this.freqTable = freqTable;
		this.thresholdDao = thresholdDao;
	}

	public void init() {
	}

	@Override
	public void consume(SubstitutionString shingle) throws Exception {
		Map<String, Double> batch = null;
		synchronized (this) {
			buffer.merge(shingle.toFullString(), 1.0, Double::sum);
			if (buffer.size() >= FLUSH_SIZE) {
				batch = buffer;
				buffer = new HashMap<String, Double>();
			}
		}
		if (batch != null) {
			flush(batch);
		}
	}

	public void cleanup() {
		Map<String, Double> batch;
		synchronized (this) {
			batch = buffer;
			buffer = new HashMap<String, Double>();
		}
		try {
			flush(batch);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts the batch in one transaction (texts in order), then pools the selected phrases. When
	 * counting fails the batch is lost.
	 */
	private void flush(Map<String, Double> batch) throws SQLException {
		if (batch.isEmpty()) {
			return;
		}
		IConn conn = new Conn(dbFreq);
		try {
			conn.setAutoCommit(false);
			freqTable.incrementTable(new TreeMap<String, Double>(batch), conn);
			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			conn.close();
		}

		Set<PooledPhrase> selected = new LinkedHashSet<PooledPhrase>();
		for (Map.Entry<String, Double> e : freqTable.getFrequency(new ArrayList<String>(batch.keySet())).entrySet()) {
			String text = e.getKey();
			if (submitted.contains(text)) {
				continue;
			}
			double threshold = Math.max(MIN_FREQUENCY, THRESHOLD_RATIO * thresholdDao.getAverageFrequency(text.length()));
			if (e.getValue() >= threshold) {
				selected.add(new PooledPhrase(text.length(), -1, -1, text));
			}
		}
		if (selected.isEmpty()) {
			return;
		}
		// one put at a time, so that two batches do not store the same new phrase at once
		synchronized (phrasePool) {
			phrasePool.put(selected);
		}
		for (PooledPhrase p : selected) {
			submitted.add(p.getText());
		}
	}
}
