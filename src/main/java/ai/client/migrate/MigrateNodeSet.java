/*
 * Sums structure frequencies into per-node-set totals kept in StructNodeFreqTable. main pages
 * through StructureFrequencyTable on one "aitmp" connection, LOOKUP_SIZE rows at a time. It copies
 * each page and submits it to a fixed pool with one thread per available processor, then waits on
 * every future. Each task, updateNodeset, fetches the frequencies of its encodings and turns each
 * encoding into a node list. It adds up the frequencies of encodings that share a list and
 * increments the table through its own connection.
 */
package ai.client.migrate;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.DBIndexedFrequencyTable;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructureFrequencyTable;
import ai.learn.struct.EncodingTreeUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.Pair;

public class MigrateNodeSet {
	private static boolean _DEBUG_1 = false;
	private static boolean _DEBUG_2 = false;
	private static boolean _DEBUG_3 = false;
	/**
	 * Page size and offset step: 200*1024 = 204800 rows, so page k starts at offset k*204800.
	 */
	private static int LOOKUP_SIZE = 200*1024; 
	static {
		// Batch progress logging is switched on here at class load.
		_DEBUG_1 = true;
	}
	
	public static void main(String[] argv) {
		final DBIndexedFrequencyTable<Double> structFreqTable = 
			new StructureFrequencyTable(512000000);
		
		final StructNodeFreqTable structNodeTable = new StructNodeFreqTable();
		
		final ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		int current = 0;
		try (IConn conn = new Conn("aitmp")) {
			List<Pair<String,Long>> next = structFreqTable.getAllStruct(LOOKUP_SIZE, current,conn);
			List<Future<?>> waiters = new ArrayList<Future<?>>();
			while (!next.isEmpty()) {
				// The offset advances before logging, so the first batch logs 204800, the start of
				// the next page.
				current = current + LOOKUP_SIZE;
				// next is reassigned on every pass, so each task gets its own final copy of the
				// current page.
				final List<Pair<String,Long>> copy = new ArrayList<Pair<String,Long>>();
				copy.addAll(next);
				Future<?> f = threadPool.submit(new Runnable() {
					@Override
					public void run() {
						updateNodeset(copy, structFreqTable,structNodeTable);
					}
				});
				waiters.add(f);
				if (_DEBUG_1) 
					System.out.println("[DEBUG-1]Current handling batch: " + current);
				next = structFreqTable.getAllStruct(LOOKUP_SIZE, current,conn);
			}
			// get() rethrows a task failure as ExecutionException, which is printed; futures after
			// that one are then not awaited.
			for (Future<?>f:waiters) f.get();
			threadPool.shutdown();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Update the node set on the given list of struct enc id
	 * @param structs
	 * @param freqTable
	 * @param table
	 */
	private static void updateNodeset(List<Pair<String,Long>> structs, 
			IndexedFrequencyTable<Double> freqTable, StructNodeFreqTable table) {
		List<String> ids = new ArrayList<>();
		for (Pair<String,Long> p:structs) ids.add(p.getLeft());
		
		Map<String,Double> freqs = freqTable.getFrequency(ids);
		
		// Synthesize a map
		Map<List<Integer>,Double> sync = new HashMap<>();
		for (Map.Entry<String,Double> f:freqs.entrySet()) {
			List<Integer> nodes = EncodingTreeUtil.encoding2NodeList(f.getKey());
			// Encodings of more than 13 nodes are dropped; exactly 13 is kept.
			if (nodes.size()>13) continue;
			if (!sync.containsKey(nodes)) 
				sync.put(nodes, 0.0);
			sync.put(nodes, sync.get(nodes)+f.getValue());
		}
		
		// Each task opens its own connection rather than sharing the one main is paging with.
		try (IConn conn = new Conn("aitmp")) {
			table.incrementTable(sync, conn);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
