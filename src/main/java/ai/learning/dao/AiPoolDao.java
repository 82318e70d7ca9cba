/*
 * Stores articles and their sentences in the "aipool" database and links each sentence to the
 * article it came from. addPoolPhrase drives the flow on one connection with auto-commit off:
 * addArticle inserts the article, then addSentences cleans each sentence and passes it to
 * addSentence, which reuses or inserts the sentence row and calls addZIndex to record the link.
 * Any helper that returns a failure makes addPoolPhrase roll back the whole batch. The helpers
 * that take an IConn close only their own statements; the caller owns the connection, and its
 * commit, rollback and close. Helpers report failure through a false or -1 result, never through
 * an exception.
 */
package ai.learning.dao;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AiPoolDao {
    private static boolean _DEBUG_1 = false;
    private static boolean _DEBUG_2 = false;
    private static boolean _DEBUG_3 = false;

    static {_DEBUG_1 = true;}

    /**
     * Pool name passed to every Conn this class opens itself.
     */
    protected String dbPool = "aipool";
    
    //---------------------------------Check source if it exists 
    public boolean isSourceExist(String source) {
        boolean isExit = false;
        String sql = "select exists(select tid from ai_pool_article where source=?)";
        IConn conn = new Conn(dbPool);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, source);
            rs = ps.executeQuery();
            while (rs.next()) {
                // EXISTS yields a single row whose value is 1 when any article has this source; on
                // a query error the method falls through and returns false.
                isExit = rs.getInt(1) > 0;
            }
            return isExit;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps, conn);
        }
        return isExit;
    }

    //----------------------------------Insert Sentences--------------------------------------------------------
    public boolean addPoolPhrase(String article, String[] sentences, String source) {
        boolean flag = false;
        IConn conn = new Conn(dbPool);
        try {
            // The article and its sentences must commit together, so auto-commit stays off until
            // the commit or rollback below.
            conn.setAutoCommit(false);
            
            int articleID = this.addArticle(article, source, conn);
            flag = articleID > 0;
            if (!flag) {
                if (_DEBUG_1) {
                    System.out.println("[DEBUG-1] Failed to Add Article and Sentences!");
                }
                // The connection is rolled back before returning, so no partial article is left
                // behind.
                conn.rollback();
                return false;
            }
            
            flag = this.addSentences(sentences, articleID, conn);
            if (!flag) {
                conn.rollback();
                if (_DEBUG_1) {
                    System.out.println("[DEBUG-1] Failed to Add Article and Sentences!");
                }
                return false;
            }

            // Reached only when the article and every non-empty sentence were stored and linked.
            conn.commit();
            
            if (_DEBUG_1) {
                System.out.println("[DEBUG-1] Add Article and Sentences Successfully!");
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            try {
                conn.rollback();
            } catch (SQLException e1) {
                System.out.println("Failed to rollback");
            }
        } finally {
            // Closes the connection on every path, including both early returns above.
            conn.close();
        }

        return false;
    }

    public boolean addSentences(String[] sentences) {
        IConn conn = new Conn(dbPool);
        // An article id of -1 tells addSentence to store the sentence without an article link.
        boolean result = addSentences(sentences, -1, conn);
        conn.close();
        return result;
    }

    public boolean addSentences(String[] sentences, int articleID, IConn conn) {
        boolean flag;
        for (String raw : sentences) {
            
            // Removes every character outside the CJK range, ASCII letters, digits, space,
            // underscore, '&', '$', '-' and '^' (the '^' signs inside the class are literal), then
            // trims; for example "Hello, 世界!" becomes "Hello 世界".
            String cleaned = raw.replaceAll("[^\u4e00-\u9fa5^a-z^A-Z^0-9^ ^_^&^$^-]", "").trim();
            
            // Skips sentences made only of symbols; for example "&&$" is left empty once "$%&@#^"
            // are removed, so it is never stored.
            if(StringUtils.isEmpty(cleaned.replaceAll("[$%&@#^]", ""))) {
                continue;
            }
            
            flag = this.addSentence(cleaned, articleID, conn);
            if (!flag) {
                System.out.println("[DEBUG] The failed sentence: " + cleaned);
                // Stops at the first failure; sentences stored before it stay on the connection,
                // and addPoolPhrase rolls them back.
                return false;
            }
        }
        return true;
    }

    public boolean addSentence(String sentence, int articleID, IConn conn) {
        boolean result = false;
        // Returns an existing tid for a duplicate sentence, so the same text is never stored twice
        // and is only linked again.
        int sentenceID = this.addSentence(sentence, conn);
        if (sentenceID > 0) {
            // A negative article id means the sentence is stored without a link.
            if (articleID < 0) {
                return true;
            }
            boolean zIndexFlag = this.addZIndex(sentenceID, articleID, conn);
            if (zIndexFlag) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public int addSentence(String sentence, IConn conn) {
        // A sentence already in the table keeps its existing tid and is not inserted again.
        int sentenceID = getSentenceTid(sentence, conn);
        if( sentenceID != -1) {
            return sentenceID;
        }
        boolean flag = false;
        PreparedStatement ps = null;
        String sql = "insert into ai_pool_sentence(sentence, dimension, priority) values(?, ?, ?)";
        String[] generatedColumns = {"tid"};
        try {
            ps = conn.prepareStatement(sql, generatedColumns);
            ps.setString(1, sentence);
            // The dimension column holds the sentence's word count from splitToWordList; the
            // priority is always 100.
            ps.setInt(2, StringUtils.splitToWordList(sentence).size());
            ps.setInt(3, 100);
            flag = ps.executeUpdate() > 0;
            if (flag) {
                try (ResultSet generatedKeys = ps.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        sentenceID = generatedKeys.getInt(1);
                    } else {
                        // Thrown inside the try, so it is caught below and the method returns -1,
                        // the value left by getSentenceTid.
                        throw new SQLException("Insert sentence failed, no tid obtained.");
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(ps);
        }
        // Returns -1 when the insert affects no row or any SQL error occurs.
        return sentenceID;
    }

    public int getSentenceTid(String sentence, IConn conn) {
        String sql = "SELECT tid FROM ai_pool_sentence WHERE sentence = ? limit 1;";
        int tid = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, sentence);
            rs = ps.executeQuery();
            if (rs.next()) {
                tid = rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps);
        }
        // Returns -1 when no row matches or the query fails.
        return tid;
    }

    /**
     * Inserts the link row between a sentence and an article; the result is false on zero affected
     * rows or any SQL error.
     */
    public boolean addZIndex(int sentenceID, int articleID, IConn conn) {
        boolean flag = false;
        PreparedStatement ps = null;
        String sql = "insert into ai_zindex_pool(sentence_id, article_id) values(?, ?)";
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, sentenceID);
            ps.setInt(2, articleID);
            flag = ps.executeUpdate() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(ps);
        }
        return flag;
    }

    public int addArticle(String article, String source, IConn conn) {
        int id = -1;
        boolean flag = false;
        PreparedStatement ps = null;
        String sql = "insert into ai_pool_article(article, source, priority) values(?, ?, ?)";
        String[] generatedColumns = {"tid"};
        try {
            ps = conn.prepareStatement(sql, generatedColumns);
            ps.setString(1, article);
            ps.setString(2, source);
            ps.setInt(3, 100);
            flag = ps.executeUpdate() > 0;
            // Zero affected rows gives -1 at once; a missing generated key gives -1 through the
            // catch below.
            if(!flag) {
                return -1;
            }
            try (ResultSet generatedKeys = ps.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    id = generatedKeys.getInt(1);
                } else {
                    throw new SQLException("Insert article failed, no tid obtained.");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(ps);
        }
        // A positive tid on success; addPoolPhrase treats any value of zero or less as failure.
        return id;
    }
    
}
