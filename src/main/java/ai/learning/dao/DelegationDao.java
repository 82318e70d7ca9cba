/*
 * Hands lists of KStickBean objects to a remote compute engine for classification and writes the
 * resulting rows to a temporary numbers table. saveRepObjects first makes sure one static
 * DgtDaoThread daemon is running, then registers a StockClassificationCommand and blocks until the
 * engine posts its result. The daemon, the controller, the four classifiers, delta and the mapper
 * class name are static, so every instance shares them. save2DB is the batch writer, called with
 * index, bean and count lists of the same length.
 */
package ai.learning.dao;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.HashCacheDao;
import ai.dao.asynchron.HashCacheDaoThread;
import ai.distribute.commands.StockClassificationCommand;
import ai.distribute.computeEngine.ComputeEngineController;
import ai.distribute.computeEngine.RMIComputeEngineController;
import ai.learning.bean.KStickBean;
import ai.utils.RealDistributionClassifier;
import ai.utils.TDistributionClassifier;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DelegationDao<T extends KStickBean<?>> extends HashCacheDao {

    protected static final String NUM_TEMP_Table_Name = "ai_temp_numbers";

    protected List<T> repKList = new ArrayList<T>();
    protected List<Long> repIdxList = new ArrayList<Long>();
    protected List<Integer> repCntList = new ArrayList<Integer>();
    /**
     * The one shared daemon; startupDaemon and giveupDaemon set and clear it under the class lock.
     */
    protected static DgtDaoThread rpThread = null;

    protected static ComputeEngineController controller = new RMIComputeEngineController();

    public static RealDistributionClassifier maxClassifier = new TDistributionClassifier();
    public static RealDistributionClassifier minClassifier = new TDistributionClassifier();
    public static RealDistributionClassifier initClassifier = new TDistributionClassifier();
    public static RealDistributionClassifier finalClassifier = new TDistributionClassifier();
    public static List<RealDistributionClassifier> classifiers = new ArrayList<RealDistributionClassifier>();


    /**
     * Static, so the constructor that takes a delta changes it for every instance.
     */
    public static double delta = 0.25;

    private static String MR = "";

    public DelegationDao() {

    }

    public DelegationDao(double inDelta) {
        // Overwrites the shared static value rather than a per-instance one.
        delta = inDelta;
    }

    public void setMR(String mr) {
        MR = mr;
    }

    /**
     * find, update and add each return -1 without touching the database.
     */
    public long find(T nb) {
        long result = -1;
        return result;
    }

    public int update(long oldTid, T nb) {
        int result = -1;
        return result;
    }

    public long add(T nb) {
        long result = -1;
        return result;
    }

    /** <br>算法名称：  saveRepObjects(List)         */
    public List<String> saveRepObjects(List<? extends T> KList) throws SQLException {
        // Starts the daemon if none is running, before the command is submitted.
        rpThread = startupDaemon();
        List<String> result = saveToMap(KList);

        return result;
    }

    private List<String> saveToMap(List<? extends T> KList) throws SQLException {
        long time = System.currentTimeMillis();
        // A fresh random UUID keys the command, so concurrent saves do not read each other's
        // results.
        StockClassificationCommand cmd = new StockClassificationCommand( KList);
        
        String id = UUID.randomUUID().toString();
        // The four shared classifiers are published under "stock"/"vars" before the command is
        // registered.
        controller.getLocalMap("stock", "vars").putAll(Map.of("max", maxClassifier, "min", minClassifier, "init", initClassifier, "final", finalClassifier));
        controller.registerCommand("stock", id, cmd);

        // Poll until the compute engine has produced a result for this command.
        while(controller.getCommandResult("stock", id) == null) {
        }
        System.out.println("归并一支股票时间：" + (System.currentTimeMillis() - time));
        // The Chinese message logs the time taken to merge one stock, in milliseconds.
        return (List<String>) controller.getCommandResult("stock", id);
    }

    /**
     * Clears the shared slot and returns the daemon that held it, so the next startupDaemon
     * creates a fresh thread.
     */
    public static synchronized DgtDaoThread giveupDaemon() {
        DgtDaoThread result = rpThread;
        rpThread = null;
        return result;
    }

    private static synchronized DgtDaoThread startupDaemon() {
        // Only the first caller while the slot is empty creates a thread; later callers get the
        // running one.
        if (rpThread == null) {
            rpThread = new DgtDaoThread();
            rpThread.setDaemon(true);
            // Also overwrites the shared MR field, and the daemon loads this class by name for
            // each flush.
            MR = "ai.mr.mapper.sql.RepDao_Mapper";
            rpThread.setMR(MR);
            rpThread.start();
        }
        return rpThread;
    }

    // Writes the rows in batches of 1024 per REPLACE statement.
    public List<Long> save2DB(List<Long> indexList, List<T> KList, List<Integer> countList) throws SQLException {
        int totalCount = indexList.size();
        String myConnName = "ai";
        IConn conn = new Conn();
        PreparedStatement ps = null;
        // Each row is (tid, initial, final, max, min, count), appended as a literal value tuple
        // after this header.
        String sql = "REPLACE INTO " + NUM_TEMP_Table_Name + " (tid, open_percent, close_percent, high_percent,low_percent,k_count) VALUES";
        StringBuilder sb = new StringBuilder(sql);
        String stockStr = null;
        try {
            for (int i = 0; i < totalCount; i++) {
                T k = KList.get(i);
                stockStr = "(" + indexList.get(i) + "," + k.getInitialValue() + "," + k.getFinalValue() + "," + k.getMaxValue() + "," + k.getMinValue() + "," + countList.get(i) + "),";
                sb.append(stockStr);
                // For example, 2500 rows run full statements at i = 1023 and i = 2047, and the
                // remaining 452 rows run after the loop.
                if ((i + 1) % 1024 == 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    ps = conn.prepareStatement(sb.toString());
                    ps.executeUpdate();
                    sb.replace(0, sb.length(), sql);
                }
            }
            // Writes the leftover rows; an empty list or an exact multiple of 1024 leaves nothing
            // here, so no statement runs.
            if (totalCount % 1024 != 0) {
                sb.deleteCharAt(sb.length() - 1);
                ps = conn.prepareStatement(sb.toString());
                ps.executeUpdate();
                sb.replace(0, sb.length(), sql);
            }
            

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a list shorter than indexList, is rethrown wrapped in an
            // SQLException after the connection is closed.
            throw new SQLException(e);
        } finally {
            //关闭链接 和  释放链接
            if (conn != null) conn.close();
        }
        return indexList;
    }

    /**
     * Same as giveupDaemon, typed as the parent thread class.
     */
    public static HashCacheDaoThread giveupDaemon_2() {
        return giveupDaemon();
    }
}
