package ai.dao.joins;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The factors of the nodes, keyed by uid (in decimal): 1 + ln(1 + m), m being the number of hybrids
 * and sets that hold the uid as a member (its rows in ai_bitmap_group), so a node already used as a
 * part counts for more. A key that is no number is left out.
 */
public class NodeFactorsDao implements FactorsDao {

	/** The most uids one query asks for. */
	private static final int BATCH = 1000;

	/**
	 * The factor of each uid key; on a database error (printed) the uids not yet read are left out.
	 */
	public Map<String, Double> getFactors(Collection<String> keys) {
		Map<String, Double> factors = new HashMap<String, Double>();
		List<Integer> uids = new ArrayList<Integer>();
		for (String key : keys) {
			try {
				uids.add(Integer.valueOf(key));
			} catch (NumberFormatException e) {
				// not a uid
			}
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (int from = 0; from < uids.size(); from += BATCH) {
				List<Integer> part = uids.subList(from, Math.min(from + BATCH, uids.size()));
				StringBuilder sql = new StringBuilder("select uid, count(*) from ai_bitmap_group where uid in (");
				for (int i = 0; i < part.size(); i++) {
					sql.append(i == 0 ? "?" : ", ?");
				}
				sql.append(") group by uid");
				ps = conn.prepareStatement(sql.toString());
				for (int i = 0; i < part.size(); i++) {
					ps.setInt(i + 1, part.get(i));
				}
				rs = ps.executeQuery();
				Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
				while (rs.next()) {
					counts.put(rs.getInt(1), rs.getInt(2));
				}
				BaseIndex.closeConnection(rs, ps, null);
				rs = null;
				ps = null;
				for (Integer uid : part) {
					Integer m = counts.get(uid);
					factors.put(uid.toString(), 1 + Math.log(1 + (m == null ? 0 : m)));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return factors;
	}
}
