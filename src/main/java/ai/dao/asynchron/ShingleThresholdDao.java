package ai.dao.asynchron;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The level against which the frequency of a shingle is judged: the mean frequency of the shingles
 * of its dimension (its count of characters) in ai_shingle_freq of the aitmp database (see
 * ShingleSentenceFrequencyTable). The means are read for all dimensions at once and read again when
 * they are older than ten minutes. Safe for several threads.
 */
public class ShingleThresholdDao {

	private static final long REFRESH_MILLIS = 10 * 60 * 1000L;

	protected String dbFreq = "aitmp";

	/** dimension -> mean frequency; null until read. */
	private Map<Integer, Double> averages;
	private long readAt;

	/**
	 * The mean frequency of the shingles of the dimension, 0 when the table holds none. On a
	 * database error (printed) the means read before are kept (none at first).
	 */
	public synchronized double getAverageFrequency(int dimension) {
		long now = System.currentTimeMillis();
		if (averages == null || now - readAt > REFRESH_MILLIS) {
			Map<Integer, Double> read = readAverages();
			if (read != null) {
				averages = read;
			} else if (averages == null) {
				averages = new HashMap<Integer, Double>();
			}
			readAt = now;
		}
		Double average = averages.get(dimension);
		return average == null ? 0 : average;
	}

	/** dimension -> mean frequency of its shingles; null on a database error. */
	private Map<Integer, Double> readAverages() {
		Map<Integer, Double> result = new HashMap<Integer, Double>();
		IConn conn = new Conn(dbFreq);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select dimension, avg(freq) from ai_shingle_freq group by dimension");
			rs = ps.executeQuery();
			while (rs.next()) {
				result.put(rs.getInt(1), rs.getDouble(2));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}
}
