package ai.utils.db;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.NodeRepository;
import ai.index.BaseIndex;
import ai.vertex.BaseVertex;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Reading the node hash for many uids at once.
 */
public class DBMapReduceQueryUtil {

	/** The most uids one query reads. */
	private static final int BATCH_SIZE = 500;

	/**
	 * uid -&gt; plain text of each of the uids: the node hash's (ai_unindex_hash, see UniHash), else,
	 * for a vertex the hash does not hold yet, its name (what the hash will hold for it) when it has
	 * one. Uids of neither are absent. On a failing query (printed) the hash rows read so far.
	 */
	public static Map<Integer, String> initPlainTextDesc(List<Integer> uids) {
		Map<Integer, String> result = new HashMap<Integer, String>();
		List<Integer> rest = new ArrayList<Integer>(new LinkedHashSet<Integer>(uids));
		rest.remove(null);
		if (rest.isEmpty()) {
			return result;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (int from = 0; from < rest.size(); from += BATCH_SIZE) {
				List<Integer> batch = rest.subList(from, Math.min(rest.size(), from + BATCH_SIZE));
				ps = conn.prepareStatement("select uid, plain_text from ai_unindex_hash where uid in ("
						+ String.join(", ", Collections.nCopies(batch.size(), "?")) + ")");
				for (int i = 0; i < batch.size(); i++) {
					ps.setInt(i + 1, batch.get(i));
				}
				rs = ps.executeQuery();
				while (rs.next()) {
					result.put(rs.getInt(1), rs.getString(2));
				}
				BaseIndex.closeConnection(rs, ps, null);
				rs = null;
				ps = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		NodeRepository nodeRepo = new NodeRepository();
		for (Integer uid : rest) {
			if (result.containsKey(uid)) {
				continue;
			}
			try {
				BaseVertex vertex = nodeRepo.getVertex(uid);
				if (vertex != null && vertex.getName() != null && !vertex.getName().isEmpty()) {
					result.put(uid, vertex.getName());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
