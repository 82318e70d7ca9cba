/*
 * Computes cluster ranks for a node category and writes them through a file-directory DAO.
 * init(path, category) loads the category's node ids, merges them into regions, ranks the regions
 * and then closes the DAO; main does this once. start launches a polling thread that first ranks
 * any queued categories. The thread then keeps asking refresh which categories have gained nodes,
 * sleeping with a doubling back-off while none have, and ranks each such category in its own
 * thread, one at a time. Shared state is the static counts map, the static queue, and the mRunning
 * flag that stop clears.
 */
package ai.client.migrate;

import ai.dao.store.NodeRepository;
import ai.index.cluster.NodeRegion;
import ai.index.cluster.NodeRegionMerger;
import ai.index.cluster.NodeRegionMergers;
import ai.index.rank.ClusterRank;
import ai.index.rank.dao.impl.FileDirectoryClusterRankDAO;
import ai.index.subindex.CategoryInfo;
import ai.index.subindex.impl.SubCategory;
import ai.utils.AiGlobal;
import ai.utils.MonitorUtils;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClusterRankInit {

	private static boolean _DEBUG_1 = false;

	private static boolean _DEBUG_2 = false;
	
	private static boolean _DEBUG_3 = false;
	
	private static boolean _DEBUG_4 = false;

	private static boolean _DEBUG_5 = false;

	static { _DEBUG_1 = true; }
	
	/**
	 * Default output directory used by init(category).
	 */
	private static String _MAPDIR = AiGlobal.CLUSTER_RANK_FILE_DIR;

	/**
	 * Queue filled by start(path, category) and drained once per loop pass by the mapper thread.
	 */
	private static List<String> prioriCategories = new ArrayList<String>();

	/**
	 * Last seen node count per category; it stays null until init() runs, so refresh() before
	 * init() throws NullPointerException.
	 */
	private static ConcurrentHashMap<String,Integer> counTrCategories;


	public static void main( String[] argv) {
        if(argv.length != 1) {
            System.out.println("ClusterRankInit <category>");
            return;
        }
        String category = argv[0];
        ClusterRankInit cri = new ClusterRankInit();
        cri.init(category);
    }

	public void init() {
		if (_DEBUG_3 == true) System.out.println("[DEBUG-3] Coming into init()@ClusterRankInit ...");

		counTrCategories = new ConcurrentHashMap<>();
		SubCategory subCat = new SubCategory();
		Collection<CategoryInfo> catInfo = subCat.getCategories(5);
		for (CategoryInfo cat : catInfo) {
			// Each category is seeded with 0, so the first refresh reports every category that has
			// at least one node.
			counTrCategories.put( cat.getName(), 0);
		}

		if (_DEBUG_4 == true) System.out.println("[DEBUG-4] counTrCategories@ClusterRankInit Size : " + counTrCategories.size());
	}
	
	public List<String> refresh() {
		List<String> result = new ArrayList<String>();

		NodeRepository nr = new NodeRepository();
		SubCategory subCat = new SubCategory();
		Collection<CategoryInfo> catInfo = subCat.getCategories( 5);
		for( CategoryInfo cat : catInfo) {
			String category = cat.getName();
			int newCount = nr.findNodesByCategory( category).size();
			// Old count 0 and new count 12 list the category; 12 and 12 do not; a drop such as 12
			// to 7 is not listed but is still stored below.
			Integer oldCount = counTrCategories.putIfAbsent( category, newCount);
			if (_DEBUG_4 == true) System.out.println("[DEBUG-4] oldCount<->newCount@ClusterRankInit : " + oldCount + "<->" + newCount);
			if( oldCount == null || newCount > oldCount.intValue()) {
				result.add( category);
			}
			// Stores the new count so the next refresh compares against this pass.
			counTrCategories.put( category, newCount);
		}

		return result;
	}

    public boolean init( String category) {
        return init( _MAPDIR, category);
    }
	/**
	 * Returns false only when the DAO cannot be opened or rankM throws IOException.
	 */
	public boolean init( String path, String category) {
		boolean result = true;
        if( _DEBUG_1) {
            // _DEBUG_1 is set true in the static block, so every call here forces a garbage
            // collection and prints VM statistics.
            System.gc();
            MonitorUtils.printVM( "init");
        }

		FileDirectoryClusterRankDAO dao;
		try {
			dao = new FileDirectoryClusterRankDAO( Paths.get( path), category).init();
		} catch( IOException e1) {
			e1.printStackTrace();
            result = false;
			// Returns before any ranking, with no DAO to close.
			return result;
		}

        // The HashSet drops duplicate node ids before merging.
        Set<Integer> nodeList = new HashSet<Integer>();
		nodeList.addAll( new NodeRepository().findNodesByCategory( category));

		if( _DEBUG_1) System.out.println( String.format( "[DEBUG-1] About to merge %d nodes", nodeList.size()));
		NodeRegionMerger merger = NodeRegionMergers.getMerger();
		Collection<NodeRegion> regions =  merger.merge( nodeList);

		if( _DEBUG_1) System.out.println( String.format( "[DEBUG-1] About to calculate ranks for: %d regions", regions.size()));
		ClusterRank rank =  new ClusterRank(dao);
		try {
			rank.rankM( regions);
		} catch( IOException e) {
            result = false;
			e.printStackTrace();
		} finally {
			// The DAO is closed even when ranking fails; a failure in close is printed and does
			// not change the result.
			try {
				dao.close();
			} catch( IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	// 轮询管理
	private class ClusterRankInitMapper extends Thread {
		private String path;
		/**
		 * Waits are counted in AiGlobal.POOL_WAIT_UNIT and double from 8 up to a cap of 64: 8, 16,
		 * 32, 64, 64.
		 */
		private TimeUnit unit = AiGlobal.POOL_WAIT_UNIT;
		private int minWaitTime = 8;
		private int maxWaitTime = 64;
		public ClusterRankInitMapper( String path) {
			super();
			this.path = path;
			// Calls the outer init() so the counts map exists before run calls refresh.
			init();
		}

		public void run() {
			int waitTime = minWaitTime;
			List<String> categories = new ArrayList<String>();
			do {
				try {
					// Queued categories are taken ahead of those found by refresh.
					categories.addAll( prioriCategories);
					prioriCategories.clear();
					while( categories == null || categories.size() == 0) {
						unit.sleep( waitTime);
						waitTime = Math.min( waitTime * 2, maxWaitTime);
						categories = refresh();
					}
					// The wait is reset after work is found, but it keeps doubling while finished
					// threads are polled, even across categories.
					waitTime = minWaitTime;

					for( String category : categories) {
						// Each category gets its own thread, but the loop waits for it to finish
						// before starting the next, so this mapper runs one ranking at a time.
						ClusterRankInitThread initThread = new ClusterRankInitThread( path, category);
						initThread.start();
						while( ! initThread.finished()) {
							unit.sleep( waitTime);
							waitTime = Math.min( waitTime * 2, maxWaitTime);
						}
					}

					categories = refresh();

				} catch( InterruptedException ie) {
					mRunning.set( false);
					break;
				}
			} while( mRunning.get());
			mRunning.set( false);
		}
	}

	private class ClusterRankInitThread extends Thread {
		private String path;
		private String category;
		/**
		 * Starts true, so finished() reports false until run completes.
		 */
		private AtomicBoolean tRunning = new AtomicBoolean( true);
		public ClusterRankInitThread( String path, String category) {
			super();
			this.path = path;
			this.category = category;
		}

		// 计算单个分类的聚类排名
		public void run() {
			try {
				init( path, category);
			} finally {
				// Marks the thread finished whether init returned true or false, or threw.
				tRunning.set( false);
			}
		}

		public boolean finished() {
			return ! tRunning.get();
		}
	}

	/**
	 * Static, so a second start replaces the reference and stop interrupts only the latest mapper.
	 */
	private static Thread crMapper = null;
	private AtomicBoolean mRunning = new AtomicBoolean( false);
	public void start( String path, String category) {
		prioriCategories.add( category);
		start( path);
	}

	// 轮询管理
	public void start( String path) {
		crMapper = new ClusterRankInitMapper( path);
		// The flag is set before the thread starts, so the mapper's loop test cannot read the
		// initial false.
		mRunning.set( true);
		crMapper.start();
	}

	public void stop() {
		if( crMapper != null)
			crMapper.interrupt();
        // Clears the flag even when no mapper exists; a running mapper also exits through its
        // interrupt handling.
        mRunning.set( false);
		crMapper = null;
	}

	public boolean isRunning() {
		return mRunning.get();
	}
}
