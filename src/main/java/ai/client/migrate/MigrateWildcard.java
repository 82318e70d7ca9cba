/*
 * Creates wildcard nodes in the "wildcard" dataset, first for five fixed Chinese words with no
 * sid, then for each dictionary comment whose bitmap relation is flagged wildcard, using its wset
 * as sid. The sub-node id and the set of names already in ai_node_wildcards are loaded once when
 * the class initialises. migrate skips a name already in that set. If UniNode already has a uid
 * for the word, it inserts a wildcard row and links it to that uid in one transaction; otherwise
 * it adds a new node through BaseNode.addNode.
 */
package ai.client.migrate;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.impl.UniNode;
import ai.vertex.node.BaseNode;
import ai.vertex.node.NodeData;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MigrateWildcard {
    /**
     * Migrated before the database-derived words, each with a null sid.
     */
    private static final String[] wildcardArray = new String[]{"这些", "那些", "这里", "那里", "它们"};


    private static UniNode uniNode = new UniNode();

    /**
     * Resolved by alias in the static block so every migrateNode call reuses the same id.
     */
    private static int nodeTableSubId;

    private static final String DATASET_NAME = "wildcard";
    static {
        nodeTableSubId = new SubNode().getSubIDByAlias(DATASET_NAME);
    }

    /**
     * Filled once at class load and not updated as this run adds names.
     */
    private static Set<String> existentWildcards = getWildcardSet();

    public static void main(String[] args) {

        Map<String, Integer> wildcardMap = getWsetMap();

       for (String word : wildcardArray) {
            migrate(word, null);
        }
        for (Map.Entry<String, Integer> entry: wildcardMap.entrySet())  {
            migrate(entry.getKey(), entry.getValue());
        }
    }


    /**
     * Returns early for names already known. A uid above zero means a node with this name exists
     * and only needs a wildcard row and a link; anything else creates the node from scratch.
     */
    public static void migrate(String word, Integer sid) {
        if (existentWildcards.contains(word)) {
            return;
        }

        int uid = uniNode.getUidByName(word);
        if (uid > 0) {
            migrateNode(word, sid, uid);
        } else {
            NodeData data = new NodeData();
            data.set("name", word);
            data.set("sid", sid);
            // The new node gets the word as name, the given sid and no description; an IOException
            // is printed and the word is skipped.
            data.set("desc", null);
            try {
                BaseNode.addNode(DATASET_NAME, data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts the wildcard row and points the existing node uid at it through updateSubNode. Both
     * steps share one transaction, so a failure in either rolls back both.
     */
    private static void migrateNode(String word, Integer sid, int uid) {
        IConn conn = new Conn();
        try {
            conn.setAutoCommit(false);
            int nodeId = insertWildcard(word, sid, null, conn);

            // connect this node
            uniNode.updateSubNode(nodeTableSubId, nodeId, uid, conn);

            conn.commit();

        } catch (SQLException e) {
            e.printStackTrace();
            try {
                conn.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        } finally {
            conn.close();
        }

    }

    /**
     * Returns the names collected before any error; a failed query prints its stack trace and
     * leaves the set empty or partial.
     */
    private static Set<String> getWildcardSet() {
        IConn conn = new Conn();
        Set<String> result = new HashSet<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "select name from ai_node_wildcards";
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps, conn);
        }
        return result;
    }

    /**
     * Maps each comment to its wset, keeping only rows where wildcard = 1. A repeated comment
     * keeps the last row's wset, and a SQL NULL wset reads as 0 under JDBC getInt.
     */
    private static Map<String, Integer> getWsetMap() {
        IConn conn = new Conn();
        Map<String, Integer> result = new HashMap<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "select D.comments, R.wset from ai_unindex_dict D left join ai_bitmap_relation R on D.did = R.kid where R.wildcard = 1";
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                result.put(rs.getString(1), rs.getInt(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps, conn);
        }
        return result;
    }

    /**
     * Returns the generated node_id, or -1 when no row was inserted or no key came back. A null
     * desc or sid is stored as SQL NULL. Closes the statement but leaves the connection to the caller.
     */
    private static int insertWildcard(String name, Integer sid, String desc, IConn conn) throws SQLException {
        int nodeId = -1;

        // Create the node
        PreparedStatement ps = null;
        String sql = "insert into ai_node_wildcards(name, `desc`, sid) values(?, ?, ?)";
        // Asks the driver to return node_id as the generated key, which getGeneratedKeys then
        // reads.
        String[] generatedColumns = new String[] {"node_id"};
        ps = conn.prepareStatement(sql, generatedColumns);

        ps.setString(1, name);

        if (desc != null)
            ps.setString(2, desc);
        else
            ps.setNull(2, Types.NULL);

        if (sid != null)
            ps.setInt(3, sid);
        else
            ps.setNull(3, Types.NULL);

        // The key is read only when at least one row was inserted; otherwise nodeId stays -1.
        boolean flag = ps.executeUpdate() > 0;
        if (flag) {
            ResultSet rs = null;
            try {
                rs = ps.getGeneratedKeys();
                if (rs.next()) {
                    nodeId = rs.getInt(1);
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        }
        BaseIndex.closeConnection(ps);
        return nodeId;
    }
}
