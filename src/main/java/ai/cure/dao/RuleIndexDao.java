/*
 * Reads and writes rows of the ai_misc_rule_cure_index table and maps each one to an Index object,
 * using one prepared statement per operation. Public methods either open their own Conn and close
 * it or, in the IConn overloads, use a connection the caller owns and close only their statements
 * and result sets. Filtered queries build a WHERE clause from a map of column name to value: each
 * key is matched against COLUMNS and each value is bound as a parameter. SQL exceptions are
 * printed and swallowed, so callers get empty lists, null, false or "-1" instead of an exception.
 */
package ai.cure.dao;

import ai.cure.pojo.Index;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.utils.StrUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public class RuleIndexDao {

	/**
	 * Column names that map keys and the key argument may name; these are the only identifiers
	 * ever spliced into SQL text built from caller input.
	 */
	private static final String[] COLUMNS = { "id", "ename", "cname", "unitID", "sourceTypeID", "dataTypeID", "comments", "indexGroup", "monitorIndex" };

	/**
	 * Returns the COLUMNS spelling of name, matched ignoring case (for example "CNAME" gives
	 * "cname"), or throws IllegalArgumentException; callers call it before opening any connection,
	 * so an unknown key fails without touching the database.
	 */
	private static String column(String name) {
		for (String c : COLUMNS) {
			if (c.equalsIgnoreCase(name)) {
				return c;
			}
		}
		throw new IllegalArgumentException("Unknown column: " + name);
	}

	/**
	 * 查询所有RuleIndex
	 * 
	 * @return
	 */
	public List<Index> getAllRuleIndex() {
		IConn conn = new Conn();
		List<Index> result = new ArrayList<Index>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		// The left join keeps index rows with no matching resource; for those, column 10 (b.name)
		// is null and so is resourceType.
		String sql = "select a.id, ename, cname, unitID, sourceTypeID, dataTypeID, comments, indexGroup, monitorIndex, b.name from ai_misc_rule_cure_index a left join ai_misc_rule_cure_resource b on sourceTypeID = b.id";
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			// Column positions follow the select list above, with a.id first because both tables
			// have an id column.
			while (rs.next()) {
				Index index = new Index();
				index.setId(rs.getString(1));
				index.setEname(rs.getString(2));
				index.setCname(rs.getString(3));
				index.setUnitID(rs.getString(4));
				index.setSourceTypeID(rs.getString(5));
				index.setDataTypeID(rs.getString(6));
				index.setComments(rs.getString(7));
				index.setIndexGroup(rs.getString(8));
				index.setMonitorIndex(rs.getString(9));
				index.setResourceType(rs.getString(10));
				result.add(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/**
	 * 获取RuleIndex的总数
	 * 
	 * @return
	 */
	public String queryRuleIndexCount() {
		// "-1" is what the caller gets when the query throws, which tells a failure apart from a
		// real count of "0".
		String result = "-1";
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select count(*) from ai_misc_rule_cure_index";
		IConn conn = new Conn();
		try {
			ps = conn.prepareStatement(sql);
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
	 * 查询RuleIndex总数
	 * 
	 * @param queryMap
	 * @return
	 */
	public String queryRuleIndexCount(Map<String, String> queryMap) {
		StringBuilder whereClause = new StringBuilder();
		List<String> params = new ArrayList<String>();
		// Keys and values are added in the same loop, so the i-th "?" in the clause always lines
		// up with params.get(i).
		for (Entry<String, String> entry : queryMap.entrySet()) {
			String k = entry.getKey();
			String v = entry.getValue();
			// Every condition ends in " and ", which the fixed monitorIndex='yes' term closes; for
			// {cname=X} the clause reads "cname=? and  monitorIndex='yes'".
			whereClause.append(column(k)).append("=?").append(" and ");
			params.add(v);
		}
		String sql = null;
		// The monitorIndex='yes' filter is added only when at least one condition exists; an empty
		// map counts every row.
		if (whereClause.length() > 0) {
			sql = new StringBuilder("select count(*) from ai_misc_rule_cure_index where ").append(whereClause.toString()).append(" monitorIndex='yes'").toString();
		} else {
			sql = "select count(*) from ai_misc_rule_cure_index";
		}
		String result = "-1";
		PreparedStatement ps = null;
		ResultSet rs = null;
		IConn conn = new Conn();
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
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
	 * 根据IndexId查询Index
	 * 
	 * @param indexID
	 * @return
	 */
	public Index queryRuleIndex(String indexID) {
		// This overload owns its connection and closes it after the shared private lookup returns.
		IConn conn = new Conn();
		Index index = queryRuleIndex(indexID, conn);
		BaseIndex.closeConnection(conn);
		return index;
	}

	/**
	 * Looks up one row by id on a connection owned by the caller; returns null when no row matches
	 * or the query fails.
	 */
	private Index queryRuleIndex(String indexID, IConn conn) {
		Index index = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select id, ename, cname, unitID, sourceTypeID, dataTypeID, comments, indexGroup, monitorIndex from ai_misc_rule_cure_index where id = ? limit 1";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, indexID);
			rs = ps.executeQuery();
			while (rs.next()) {
				index = new Index();
				index.setId(rs.getString(1));
				index.setEname(rs.getString(2));
				index.setCname(rs.getString(3));
				index.setUnitID(rs.getString(4));
				index.setSourceTypeID(rs.getString(5));
				index.setDataTypeID(rs.getString(6));
				index.setComments(rs.getString(7));
				index.setIndexGroup(rs.getString(8));
				index.setMonitorIndex(rs.getString(9));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only the statement and result set are closed, so the caller can go on using conn for
			// more lookups.
			BaseIndex.closeConnection(rs, ps);
		}
		return index;
	}

	/**
	 * Fetches one page of ids, then loads each Index by id, all on a single connection closed once
	 * at the end. Each id adds one query, and if a row is gone before its lookup the list gets a
	 * null entry.
	 */
	public List<Index> queryCollection(Map<String, String> queryMap, String startPage, String pageSize) {
		List<Index> result = new ArrayList<Index>();
		IConn conn = new Conn();
		// 查询出所有的IndexID
		List<String> ids = queryAllRuleIDs(queryMap, startPage, pageSize, conn);
		for (String id : ids) {
			result.add(queryRuleIndex(id,conn));
		}

		BaseIndex.closeConnection(conn);
		return result;
	}

	/**
	 * 查询出所有的IndexID，为后期的查询做准备
	 * 
	 * @param queryMap
	 * @param startPage
	 * @param pageSize
	 * @return
	 */
	private List<String> queryAllRuleIDs(Map<String, String> queryMap, String startPage, String pageSize, IConn conn) {
		StringBuilder whereClause = new StringBuilder();
		List<String> params = new ArrayList<String>();
		for (Entry<String, String> entry : queryMap.entrySet()) {
			String k = entry.getKey();
			String v = entry.getValue();
			whereClause.append(column(k)).append("=?").append(" and ");
			params.add(v);
		}
		String sql = null;
		if (whereClause.length() > 0) {
			// The parse calls sit outside the try, so a non-numeric startPage or pageSize throws
			// NumberFormatException to the caller; in this branch the strings are trimmed before
			// parsing.
			int start = Integer.parseInt(startPage.trim());
			int size = Integer.parseInt(pageSize.trim());
			// The offset is page times size: startPage "2" and pageSize "10" give "limit 20,10",
			// rows 21 to 30.
			sql = new StringBuilder("select id from ai_misc_rule_cure_index where ").append(whereClause.toString()).append(" monitorIndex='yes'").append(" limit ").append(start * size).append(",").append(size).toString();
		} else {
			int start = Integer.parseInt(startPage);
			int size = Integer.parseInt(pageSize);
			// With no conditions, paging runs over the whole table and the monitorIndex='yes'
			// filter is not applied.
			sql = new StringBuilder("select id from ai_misc_rule_cure_index limit ").append(start * size).append(",").append(size).toString();
		}
		List<String> result = new ArrayList<String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The connection belongs to queryCollection, which goes on to use it for the per-id
			// lookups.
			BaseIndex.closeConnection(rs, ps);
		}
		return result;
	}

	/**
	 * 根据条件查询指标的指定字段
	 * 
	 * @param queryMap
	 * @param key
	 * @return
	 */
	public List<String> queryIndexValueByKey(Map<String, String> queryMap, String key) {
		// Returns one column's values, one entry per row; both the filter keys and key go through
		// column, so an unknown name throws before any query runs.
		StringBuilder whereClause = new StringBuilder();
		List<String> params = new ArrayList<String>();
		for (Entry<String, String> entry : queryMap.entrySet()) {
			String k = entry.getKey();
			String v = entry.getValue();
			whereClause.append(column(k)).append("=?").append(" and ");
			params.add(v);
		}
		String sql = null;
		if (whereClause.length() > 0) {
			// Gives one entry per matching row, so repeated values come back repeated; a null
			// column value comes back as null.
			sql = new StringBuilder("SELECT ").append(column(key)).append(" FROM ai_misc_rule_cure_index where ").append(whereClause.toString()).append(" monitorIndex='yes'").toString();
		} else {
			sql = new StringBuilder("SELECT ").append(column(key)).append(" FROM ai_misc_rule_cure_index").toString();
		}

		List<String> result = new ArrayList<String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		IConn conn = new Conn();
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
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
	 * 根据typeID获取指标
	 * 
	 * @param typeID
	 * @return
	 */
	public List<Index> queryRuleIndexByType(String typeID) {
		IConn conn = new Conn();
		List<Index> result = new ArrayList<Index>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Returns every index whose sourceTypeID equals typeID, or an empty list when none match
		// or the query fails.
		String sql = "select id, ename, cname, unitID, sourceTypeID, dataTypeID, comments, indexGroup, monitorIndex from ai_misc_rule_cure_index where sourceTypeID = ?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, typeID);
			rs = ps.executeQuery();
			while (rs.next()) {
				Index index = new Index();
				index.setId(rs.getString(1));
				index.setEname(rs.getString(2));
				index.setCname(rs.getString(3));
				index.setUnitID(rs.getString(4));
				index.setSourceTypeID(rs.getString(5));
				index.setDataTypeID(rs.getString(6));
				index.setComments(rs.getString(7));
				index.setIndexGroup(rs.getString(8));
				index.setMonitorIndex(rs.getString(9));
				result.add(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/**
	 * 增加新index
	 * 
	 * @param index
	 * @return
	 */
	public boolean addRuleIndex(Index index) {
		// Opens a connection just for this insert; use the IConn overload to run several writes on
		// one connection.
		IConn conn = new Conn();
		boolean result = addRuleIndex(index, conn);
		BaseIndex.closeConnection(conn);
		return result;
	}

	/**
	 * Inserts one row on the caller's connection and closes only the statement; returns true when
	 * a row was inserted.
	 */
	public boolean addRuleIndex(Index index, IConn conn) {
		boolean result = false;
		PreparedStatement ps = null;
		String sql = "INSERT INTO ai_misc_rule_cure_index (id, ename, cname, unitID, sourceTypeID, dataTypeID, comments, indexGroup, monitorIndex) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try {
			ps = conn.prepareStatement(sql);
			// A null id gets a random UUID, but it is not set back on index, so the caller cannot
			// read the new id from that object.
			if (index.getId() == null) {
				ps.setString(1, UUID.randomUUID().toString());
			} else {
				ps.setString(1, index.getId());
			}
			ps.setString(2, index.getEname());
			ps.setString(3, index.getCname());
			ps.setString(4, index.getUnitID());
			ps.setString(5, index.getSourceTypeID());
			ps.setString(6, index.getDataTypeID());
			ps.setString(7, index.getComments());
			ps.setString(8, index.getIndexGroup());
			ps.setString(9, index.getMonitorIndex());
			// A duplicate id or any other SQL error ends in the catch, so the method returns false
			// instead of throwing.
			result = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps);
		}
		return result;
	}

	/**
	 * 根据id删除
	 * 
	 * @param id
	 * @return
	 */
	public boolean deleteRuleIndex(String id) {
		IConn conn = new Conn();
		boolean result = deleteRuleIndex(id, conn);
		BaseIndex.closeConnection(conn);
		return result;
	}

	/**
	 * Deletes by id on the caller's connection; returns false both when no row has that id and
	 * when the statement fails.
	 */
	public boolean deleteRuleIndex(String id, IConn conn) {
		boolean result = false;
		PreparedStatement ps = null;
		String sql = "delete from ai_misc_rule_cure_index where id=?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, id);
			result = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps);
		}
		return result;
	}

	/**
	 * 更新index
	 * 
	 * @param index
	 * @return
	 */
	public boolean updateRuleIndex(Index index) {
		IConn conn = new Conn();
		boolean flag = false;
		PreparedStatement ps = null;
		// Every column but id is overwritten from index, so a null field becomes a null column
		// value; the table is named with its "ai" schema prefix.
		String sql = "UPDATE ai.ai_misc_rule_cure_index SET ename = ?, cname = ?, unitID = ?, sourceTypeID = ?, dataTypeID = ?, comments = ?, indexGroup = ?, monitorIndex = ? WHERE id = ?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, index.getEname());
			ps.setString(2, index.getCname());
			ps.setString(3, index.getUnitID());
			ps.setString(4, index.getSourceTypeID());
			ps.setString(5, index.getDataTypeID());
			ps.setString(6, index.getComments());
			ps.setString(7, index.getIndexGroup());
			ps.setString(8, index.getMonitorIndex());
			// id is the ninth and last placeholder, after the eight SET values.
			ps.setString(9, index.getId());
			// flag is true only when a row with this id existed; updating a missing id changes
			// nothing and returns false.
			flag = ps.executeUpdate() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return flag;
	}

	/**
	 * 通过indexIDList查找指标集合
	 * 
	 * @param idList
	 * @return
	 */
	public List<Index> queryRuleIndiceByID(List<String> idList) {
		IConn conn = new Conn();
		List<Index> result = new ArrayList<Index>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		// The id list is turned into the IN list text by StrUtil.joinSQLInStr and placed in the
		// SQL itself; no parameters are bound, and rows come back in the database's order, not in
		// the order of idList.
		String sql = new StringBuilder("select id, ename, cname, unitID, sourceTypeID, dataTypeID, comments, indexGroup, monitorIndex from ai_misc_rule_cure_index where id in (").append(StrUtil.joinSQLInStr(idList)).append(")").toString();
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				Index index = new Index();
				index.setId(rs.getString(1));
				index.setEname(rs.getString(2));
				index.setCname(rs.getString(3));
				index.setUnitID(rs.getString(4));
				index.setSourceTypeID(rs.getString(5));
				index.setDataTypeID(rs.getString(6));
				index.setComments(rs.getString(7));
				index.setIndexGroup(rs.getString(8));
				index.setMonitorIndex(rs.getString(9));
				result.add(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/**
	 * 根据cName查询index
	 * 
	 * @param name
	 * @return
	 */
	public Index queryRuleIndexByCName(String name) {
		IConn conn = new Conn();
		Index index = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// limit 1 means that when several rows share a cname only the first one the database
		// returns is used; null comes back when none match.
		String sql = "select id, ename, cname, unitID, sourceTypeID, dataTypeID, comments, indexGroup, monitorIndex from ai_misc_rule_cure_index where cname = ? limit 1";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			while (rs.next()) {
				index = new Index();
				index.setId(rs.getString(1));
				index.setEname(rs.getString(2));
				index.setCname(rs.getString(3));
				index.setUnitID(rs.getString(4));
				index.setSourceTypeID(rs.getString(5));
				index.setDataTypeID(rs.getString(6));
				index.setComments(rs.getString(7));
				index.setIndexGroup(rs.getString(8));
				index.setMonitorIndex(rs.getString(9));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return index;
	}

	/**
	 * 根据eName查询index
	 * 
	 * @param name
	 * @return
	 */
	public Index queryRuleIndexByEName(String name) {
		IConn conn = new Conn();
		Index index = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Same lookup as by cname but on ename, with limit 1 and null when no row matches or the
		// query fails.
		String sql = "select id, ename, cname, unitID, sourceTypeID, dataTypeID, comments, indexGroup, monitorIndex from ai_misc_rule_cure_index where ename = ? limit 1";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			while (rs.next()) {
				index = new Index();
				index.setId(rs.getString(1));
				index.setEname(rs.getString(2));
				index.setCname(rs.getString(3));
				index.setUnitID(rs.getString(4));
				index.setSourceTypeID(rs.getString(5));
				index.setDataTypeID(rs.getString(6));
				index.setComments(rs.getString(7));
				index.setIndexGroup(rs.getString(8));
				index.setMonitorIndex(rs.getString(9));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return index;
	}

}
