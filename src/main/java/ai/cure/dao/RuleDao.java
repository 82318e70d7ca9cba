/*
 * Reads and writes rows of the ai_misc_rule_cure table, where each rule links an index ID to a
 * comparer ID and a threshold. It also returns the comparer and unit lookup tables as id/name
 * pairs. Public methods without an IConn parameter open their own Conn and close it before
 * returning, while the overloads that take an IConn leave that connection open so a caller can run
 * several calls on it. Each method catches any Exception, prints it and returns a default such as
 * "-1", false, "", null, an empty list or an unfilled RuleBean. All values are bound and read as
 * strings.
 */
package ai.cure.dao;

import ai.cure.pojo.RuleBean;
import ai.cure.pojo.RuleDict;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class RuleDao {
    /**
     * Opens a connection, delegates to the two-argument overload and then closes that connection,
     * so the caller gets the new rule's id or "-1" without managing a connection.
     */
    public String addCureRule(RuleBean rule) {
        IConn conn = new Conn();
        String result = addCureRule(rule, conn);
        BaseIndex.closeConnection(conn);
        return result;
    }

    /**
     * Runs the INSERT and then looks up the new id by ruleName on the same connection. The result
     * stays "-1" when no row was inserted or when any step throws.
     */
    public String addCureRule(RuleBean rule, IConn conn) {
        String result = "-1";
        PreparedStatement ps = null;
        String sql = "INSERT INTO ai_misc_rule_cure (`ruleName`, `indexID`, `comparerID`, `threshold`) VALUES (?, ?, ?, ?)";
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, rule.getRuleName());
            ps.setString(2, rule.getIndexID());
            ps.setString(3, rule.getComparerID());
            ps.setString(4, rule.getThreshold());
            // executeUpdate returns the affected row count, so a single inserted row gives 1 and
            // sets flag to true.
            boolean flag = ps.executeUpdate() > 0;
            if (flag) {
                // This lookup needs the same open connection, because the caller closes it only
                // after this method returns.
                result = getRuleID(rule.getRuleName(), conn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(ps);
        }
        return result;
    }

    /**
     * The loop overwrites result for each row, so if two rules share a name, the id of the last
     * row returned wins. When no row matches, the result stays "-1".
     */
    private String getRuleID(String ruleName, IConn conn) {
        String result = "-1";
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "select id from ai_misc_rule_cure where ruleName = ?";
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, ruleName);
            rs = ps.executeQuery();
            while (rs.next()) {
                result = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(ps);
        }
        return result;
    }

    /**
     * Uses the caller's connection and does not close it. Returns true when at least one row with
     * this id was deleted, and false when nothing matched or the statement failed.
     */
    public boolean deleteCureRule(String ruleID, IConn conn) {
        boolean result = false;
        PreparedStatement ps = null;
        String sql = "delete from ai_misc_rule_cure where id=?";
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, ruleID);
            result = ps.executeUpdate() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(ps);
        }
        return result;
    }

    /**
     * Wraps the private overload with its own connection, which is closed once the bean is built.
     */
    public RuleBean queryRule(String ruleID) {
        IConn conn = new Conn();
        RuleBean rule = queryRule(ruleID, conn);
        BaseIndex.closeConnection(conn);
        return rule;
    }

    /**
     * Never returns null. When no row matches the id or the query fails, the new RuleBean comes
     * back with none of its setters called, so callers must check its fields rather than test for
     * null.
     */
    private RuleBean queryRule(String ruleID, IConn conn) {
        RuleBean result = new RuleBean();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "select * from ai_misc_rule_cure where id = ?";
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, ruleID);
            rs = ps.executeQuery();
            // Columns are read by name, so this mapping depends on the table keeping the columns
            // id, ruleName, indexID, comparerID and threshold.
            while (rs.next()) {
                result.setId(rs.getString("id"));
                result.setRuleName(rs.getString("ruleName"));
                result.setIndexID(rs.getString("indexID"));
                result.setComparerID(rs.getString("comparerID"));
                result.setThreshold(rs.getString("threshold"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps);
        }
        return result;
    }

    /**
     * Changes only indexID, comparerID and threshold for the row with rule.getId(), and leaves
     * ruleName as stored. Opens and closes its own connection, and returns true when a row was
     * affected.
     */
    public boolean updateCureRule(RuleBean rule) {
        IConn conn = new Conn();
        boolean flag = false;
        PreparedStatement ps = null;
        String sql = "UPDATE ai_misc_rule_cure SET indexID = ?, comparerID = ?, threshold = ? WHERE id = ?";
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, rule.getIndexID());
            ps.setString(2, rule.getComparerID());
            ps.setString(3, rule.getThreshold());
            ps.setString(4, rule.getId());
            flag = ps.executeUpdate() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(ps, conn);
        }
        return flag;

    }

    public boolean checkRuleNameExist(String ruleName) {
        IConn conn = new Conn();
        boolean result = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // EXISTS always yields one row holding 1 or 0. For example, a name with no matching rule
        // reads 0 here and the method returns false.
        String sql = "SELECT EXISTS(SELECT * FROM ai_misc_rule_cure WHERE ruleName=?)";
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, ruleName);
            rs = ps.executeQuery();
            while (rs.next()) {
                if (rs.getInt(1) == 1)
                    result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps, conn);
        }
        return result;
    }

    /**
     * Returns "" when no rule has this id or the query fails. If several rows were returned, the
     * loop would keep the last one.
     */
    public String getRuleNameByID(String id) {
        String result = "";
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT ruleName FROM ai_misc_rule_cure WHERE id = ?";
        IConn conn = new Conn();
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, id);
            rs = ps.executeQuery();
            while (rs.next()) {
                result = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps, conn);
        }
        return result;
    }

    /**
     * LIMIT 1 returns at most one id. A missing name gives "", unlike the "-1" that getRuleID and
     * addCureRule use for the same case.
     */
    public String getRuleIDByName(String ruleName) {
        String result = "";
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT id FROM ai_misc_rule_cure WHERE ruleName = ? limit 1";
        IConn conn = new Conn();
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, ruleName);
            rs = ps.executeQuery();
            while (rs.next()) {
                result = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps, conn);
        }
        return result;
    }

    /**
     * Collects every rule id that references indexID, in the order the database returns them.
     * Returns an empty list when none match or the query fails.
     */
    public List<String> getRuleIDByIndex(String indexID) {
        IConn conn = new Conn();
        List<String> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "select id from ai_misc_rule_cure where indexID=?";
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, indexID);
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
     * Reads the comparer table by column position, building one RuleDict from the id in column 1
     * and the name in column 2 for each row.
     */
    public List<RuleDict> getRuleComparer() {
        IConn conn = new Conn();
        List<RuleDict> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "select id, name from ai_misc_rule_cure_comparer";
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new RuleDict(rs.getString(1), rs.getString(2)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps, conn);
        }
        return result;
    }

    /**
     * Returns null when no comparer has this id, unlike the "" returned by the rule-name lookups.
     */
    public String getRuleComparerName(String id) {
        IConn conn = new Conn();
        String result = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "select name from ai_misc_rule_cure_comparer where id = ? limit 1";
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, id);
            rs = ps.executeQuery();
            while (rs.next()) {
                result = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps, conn);
        }
        return result;
    }

    /**
     * Mirrors getRuleComparer against the unit table, with the same positional id/name mapping.
     */
    public List<RuleDict> getRuleUnit() {
        IConn conn = new Conn();
        List<RuleDict> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "select id, name from ai_misc_rule_cure_unit";
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(new RuleDict(rs.getString(1), rs.getString(2)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps, conn);
        }
        return result;
    }

    /**
     * Builds one RuleBean per row of the whole table, using the same column mapping as queryRule.
     * If an exception occurs partway through, the rows already read stay in the returned list.
     */
    public List<RuleBean> getAllRules() {
        IConn conn = new Conn();
        List<RuleBean> result = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "select * from ai_misc_rule_cure";
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                RuleBean ruleBean = new RuleBean();
                ruleBean.setId(rs.getString("id"));
                ruleBean.setRuleName(rs.getString("ruleName"));
                ruleBean.setIndexID(rs.getString("indexID"));
                ruleBean.setComparerID(rs.getString("comparerID"));
                ruleBean.setThreshold(rs.getString("threshold"));
                result.add(ruleBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BaseIndex.closeConnection(rs, ps, conn);
        }
        return result;
    }
}
