package ai.learning.parallel;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.FrequencyTable;
import ai.dao.joins.FactorsDao;
import ai.learning.text.SubstitutionString;
import ai.mr.pipeline.Consumer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Scores hybrid candidates (SelectedPhraseSubstitutionProducer) into the frequency table of the
 * selected phrases, in batches of 1024 texts (and what is left at cleanup()). A candidate whose text
 * (toFullString()) has the frequency r > 0 in the reference table (the shingle frequencies) adds
 * r * w to its frequency each time it comes, w being the mean factor (FactorsDao, by uid) of the
 * nodes substituted in it, a node without factor counting 1 (w = 1 without nodes); a candidate the
 * reference table does not hold adds nothing. Safe for several threads.
 */
public class SelectedPhraseSubstitutionConsumer implements Consumer<SubstitutionString> {

	private static final int FLUSH_SIZE = 1024;

	protected String dbFreq = AiGlobalDB.temporaryDB;

	private final FrequencyTable<Double> referenceTable;
	private final FrequencyTable<Double> freqTable;
	private final FactorsDao factorsDao;

	/** text -> the uids substituted in it, and the times it came */
	private Map<String, Candidate> buffer = new HashMap<String, Candidate>();

	private static class Candidate {
		final List<Integer> uids;
		int count;

		Candidate(List<Integer> uids) {
			this.uids = uids;
		}
	}

	public SelectedPhraseSubstitutionConsumer(FrequencyTable<Double> referenceTable, FrequencyTable<Double> freqTable,
			FactorsDao factorsDao) {
		this.referenceTable = referenceTable;
		this.freqTable = freqTable;
		this.factorsDao = factorsDao;
	}

	public void init() {
	}

	@Override
	public void consume(SubstitutionString candidate) throws Exception {
		Map<String, Candidate> batch = null;
		synchronized (this) {
			buffer.computeIfAbsent(candidate.toFullString(),
					t -> new Candidate(new ArrayList<Integer>(candidate.getSubsitutionPositions().values()))).count++;
			if (buffer.size() >= FLUSH_SIZE) {
				batch = buffer;
				buffer = new HashMap<String, Candidate>();
			}
		}
		if (batch != null) {
			flush(batch);
		}
	}

	public void cleanup() {
		Map<String, Candidate> batch;
		synchronized (this) {
			batch = buffer;
			buffer = new HashMap<String, Candidate>();
		}
		try {
			flush(batch);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Adds the scores of the batch in one transaction (texts in order); when it fails the batch is lost. */
	private void flush(Map<String, Candidate> batch) throws SQLException {
		if (batch.isEmpty()) {
			return;
		}
		Map<String, Double> references = referenceTable.getFrequency(new ArrayList<String>(batch.keySet()));
		Set<String> uids = new HashSet<String>();
		for (String text : references.keySet()) {
			for (Integer uid : batch.get(text).uids) {
				uids.add(uid.toString());
			}
		}
		Map<String, Double> factors = uids.isEmpty() ? new HashMap<String, Double>() : factorsDao.getFactors(uids);

		Map<String, Double> increments = new TreeMap<String, Double>();
		for (Map.Entry<String, Double> e : references.entrySet()) {
			if (e.getValue() == null || e.getValue() <= 0) {
				continue;
			}
			Candidate c = batch.get(e.getKey());
			double w = 1;
			if (!c.uids.isEmpty()) {
				double sum = 0;
				for (Integer uid : c.uids) {
					Double factor = factors.get(uid.toString());
					sum += factor == null ? 1 : factor;
				}
				w = sum / c.uids.size();
			}
			increments.put(e.getKey(), c.count * e.getValue() * w);
		}
		if (increments.isEmpty()) {
			return;
		}
		IConn conn = new Conn(dbFreq);
		try {
			conn.setAutoCommit(false);
			freqTable.incrementTable(increments, conn);
			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			conn.close();
		}
	}
}
