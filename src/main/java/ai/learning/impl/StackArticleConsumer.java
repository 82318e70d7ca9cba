/*
 * Buffers struct-encoding conditional probabilities coming from article threads and adds them to a
 * frequency table in batches. consume sums each entry's probability per encoding in a concurrent
 * map and, once the map holds 640 or more distinct encodings, calls flushBuffer. flushBuffer
 * snapshots and clears the map under the instance lock, then sends the snapshot as one transaction
 * on a connection to the temporary database. The transaction is retried while the database reports
 * that it should be restarted. cleanup flushes whatever remains, so it has to run when input ends.
 */
package ai.learning.impl;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.StructProbEntry;
import ai.mr.pipeline.Consumer;
import ai.simulate.AiGlobalSim;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The following consumer is used to update statistics from article thread to
 * DB: conditional probabilities of struct encodings are buffered and added to
 * the frequency table in batches.
 */
public class StackArticleConsumer implements Consumer<ArrayList<StructProbEntry>> {

    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;
    private static boolean _DEBUG_4 = false;
    private static boolean _DEBUG_5 = false;

    static {
        if (AiGlobalSim._DEBUG_LEVEL >= 5)
            _DEBUG_5 = true;
        if (AiGlobalSim._DEBUG_LEVEL >= 4)
            _DEBUG_4 = true;
        if (AiGlobalSim._DEBUG_LEVEL >= 3)
            _DEBUG_3 = true;
        if (AiGlobalSim._DEBUG_LEVEL >= 2)
            _DEBUG_2 = true;
        if (AiGlobalSim._DEBUG_LEVEL >= 1)
            _DEBUG_1 = true;
    }
    
    /**
     * Names the database for the new connection each flush opens.
     */
    protected String dbFreq = AiGlobalDB.temporaryDB;

    private IndexedFrequencyTable<Double> structFreq;
    private Map<String, Double> freqBuffer = new ConcurrentHashMap<String, Double>();

    public StackArticleConsumer(IndexedFrequencyTable<Double> structFreq) {
        this.structFreq = structFreq;
    }

    public void init() {
    }

    public void cleanup() {
        // flush whatever is still buffered
        flushBuffer();

    }

    @Override
    public void consume(ArrayList<StructProbEntry> data) throws Exception {
        for (StructProbEntry e : data) {
            // Repeated encodings are summed: encoding A arriving with 0.2 and then 0.3 is buffered
            // as 0.5.
            updateBuffer(freqBuffer, e.getEncoding(), e.getConditionalProb());
        }
        
        if (_DEBUG_2) {
            System.out.println(String.format("[DEBUG-2] Updating %d struct freqs", freqBuffer.size()));
        }
        
        // The threshold counts distinct encodings in the buffer, not entries consumed.
        if (freqBuffer.size() >= 640) {
            flushBuffer();
        }
    }

    /**
     * Adds val to the existing sum for entry, or stores val when the key is new.
     */
    private <T> void updateBuffer(Map<T, Double> buffer, T entry, double val) {

        if (buffer.containsKey(entry)) {
            buffer.put(entry, buffer.get(entry) + val);
        } else {
            buffer.put(entry, val);
        }
    }

    /**
     * Store all data into database
     */
    private void flushBuffer() {
        Map<String, Double> batch = new HashMap<String, Double>();
        // The copy and the clear run together under the instance lock, so two flushes cannot both
        // send the same entries.
        synchronized (this) {
            // take a snapshot of the buffer and clear it
            batch.putAll(freqBuffer);
            freqBuffer.clear();
        }
        
        // An empty snapshot returns before any connection is opened.
        if (batch == null || batch.size() <= 0) return;

        IConn conn = new Conn(dbFreq);
        try {
            // With auto-commit off, the whole batch commits or rolls back as one transaction.
            conn.setAutoCommit(false);
            structFreq.incrementTableWithIdx(batch, conn);
            conn.commit();
        } catch (SQLException e) {
            // Each retry sleeps, rolls back, and resends the whole batch. With a retry limit of 3,
            // three restarts are tried before the error becomes "failure". A different SQL error
            // on a retry ends the loop, keeping that message.
            int retry = 0;
            String error = e.getMessage();
            // restart the transaction (roll back, increment again, commit) while the database asks
            // for a restart
            while(error.contains("try restarting transaction")) {
                if (retry++ >= AiGlobalDB.POOL_RETRY_TIME) {
                    error = "failure";
                    break;
                }
                try {
                    TimeUnit.SECONDS.sleep(AiGlobalDB.POOL_RETRY_INTERVAL);
                    System.out.println(String.format("SQL Failure: %s, retrying in %d seconds", e.getMessage(), AiGlobalDB.POOL_RETRY_INTERVAL));
                    conn.rollback();
                    structFreq.incrementTableWithIdx(batch, conn);
                    conn.commit();
                    error = "successful";
                } catch (InterruptedException ie) {
                    error = "interrupted";
                    break;
                } catch (SQLException se) {
                    error = se.getMessage();
                    continue;
                }
            }
            // Unless a restarted transaction committed, the batch is rolled back, and those entries
            // are not put back into the buffer.
            if (!error.equals("successful")) {
                try {
                    e.printStackTrace();
                    conn.rollback();
                } catch (SQLException ee) {
                    ee.printStackTrace();
                }
            }

        } finally {
            // The connection is closed on success, after failed retries, and when an exception
            // escapes.
            conn.close();
        }
    }
}
