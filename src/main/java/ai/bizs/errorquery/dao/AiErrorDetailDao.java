/*
 * Looks up rows of the ld_error_details table and turns each one into an ErrorDetailBean. Each
 * public finder builds a SELECT string and a parallel list of string parameters, adding bit_id and
 * error_compoid filters only when those arguments are non-null and non-empty, then hands both to
 * executeQuery. executeQuery binds the parameters, maps each row through setValueFromRS and then
 * closes the connection, so an instance serves only one finder call. SQL errors are printed rather
 * than thrown, so callers get an empty or partial list instead.
 */
package ai.bizs.errorquery.dao;

import ai.bizs.errorquery.entity.ErrorDetailBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AiErrorDetailDao {
	private Connection conn;

	public AiErrorDetailDao() {
		try {
			// Asks DriverManager for a connection under this name; if that fails, the trace is
			// printed and conn stays null.
			conn = DriverManager.getConnection("proxool.landingbj");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The caller's connection is closed by executeQuery after the first query run through this
	 * instance.
	 */
	public AiErrorDetailDao(Connection conn) {
		this.conn = conn;
	}

	
	public ArrayList<ErrorDetailBean> getErrorDetailsByFullIds(String error_bitid, 
			String error_compoid, List<String> errornums) {
		String sql = "select * from ld_error_details";
		List<String> params = new ArrayList<String>();
		// concate starts as " where " and switches to " and " once a filter is added, so each
		// later condition is joined correctly whichever optional filters are present; params grows
		// in the same order as the placeholders.
		String concate = " where ";
		if (error_bitid != null && !error_bitid.isEmpty()) {
			sql += concate + "bit_id=?";
			params.add(error_bitid);
			concate = " and ";
		}
		if (error_compoid != null && !error_compoid.isEmpty()) {
			sql += concate + "error_compoid=?";
			params.add(error_compoid);
			concate = " and ";
		}
		// The numbers become substring matches on full_error_id, ORed inside parentheses so they
		// stay grouped apart from the AND filters. For ["A","B"] this appends "( full_error_id
		// like ? or full_error_id like ?)" with parameters "%A%" and "%B%". With a null or empty
		// list and no other filters, every row is returned.
		if (errornums != null && errornums.size() != 0) {
			sql += concate + "(";
			for (int i = 0; i < errornums.size() - 1; i++) {
				sql += " full_error_id like ? or";
				params.add("%" + errornums.get(i) + "%");
			}
			sql += " full_error_id like ?)";
			params.add("%" + errornums.get(errornums.size() - 1) + "%");
		}
		return executeQuery(sql, params);
	}
	
	public List<ErrorDetailBean> getErrorByNumTitle(String error_bitid, String error_compoid,
			String errorNum, String key) {
		String sql = "select led.* from ld_error_details led";
		List<String> params = new ArrayList<String>();
		String concate = " where ";
		if (error_bitid != null && !error_bitid.isEmpty()) {
			sql += concate + "led.bit_id=?";
			params.add(error_bitid);
			concate = " and ";
		}
		if (error_compoid != null && !error_compoid.isEmpty()) {
			sql += concate + "led.error_compoid=?";
			params.add(error_compoid);
			concate = " and ";
		}
		// These two conditions are always added, so a null key becomes the pattern "%null%" and a
		// null errorNum is bound as the text "null".
		sql += concate + "led.full_error_id=?"
				+ " and led.Title LIKE ?;";
		params.add(String.valueOf(errorNum));
		params.add("%" + key + "%");
		return executeQuery(sql, params);
	}

	public ArrayList<ErrorDetailBean> getErrordetailsByNums(String error_bitid, 
			String error_compoid, List<String> errornums) {
		String sql = "select * from ld_error_details";
		List<String> params = new ArrayList<String>();
		String concate = " where ";
		if (error_bitid != null && !error_bitid.isEmpty()) {
			sql += concate + "bit_id=?";
			params.add(error_bitid);
			concate = " and ";
		}
		if (error_compoid != null && !error_compoid.isEmpty()) {
			sql += concate + "error_compoid=?";
			params.add(error_compoid);
			concate = " and ";
		}
		// Each number is bound twice: once compared as text with error_number and once against
		// error_number cast to a signed integer, so a stored value whose cast equals the input,
		// such as "0042" for "42", also matches. For ["7","42"] the parameters are
		// "7","7","42","42".
		if (errornums != null && errornums.size() != 0) {
			sql += concate + "(";
			for (int i = 0; i < errornums.size() - 1; i++) {
				sql += " error_number = ? "
						+ "or cast(error_number as signed) = ? or";
				params.add(String.valueOf(errornums.get(i)));
				params.add(String.valueOf(errornums.get(i)));
			}
			sql += " error_number=? "
					+ "or cast(error_number as signed)=?)";
			params.add(String.valueOf(errornums.get(errornums.size() - 1)));
			params.add(String.valueOf(errornums.get(errornums.size() - 1)));
		}
		return executeQuery(sql, params);
	}

	public List<ErrorDetailBean> getErrorByNumDes(String error_bitid, String error_compoid,
			String errorNum, String key) {
		String sql = "select led.* from ld_error_details led";
		List<String> params = new ArrayList<String>();
		String concate = " where ";
		if (error_bitid != null && !error_bitid.isEmpty()) {
			sql += concate + "led.bit_id=?";
			params.add(error_bitid);
			concate = " and ";
		}
		if (error_compoid != null && !error_compoid.isEmpty()) {
			sql += concate + "led.error_compoid=?";
			params.add(error_compoid);
			concate = " and ";
		}
		// Same shape as getErrorByNumTitle, but the key is matched inside Description instead of
		// Title.
		sql += concate + "led.full_error_id=?"
				+ " and led.Description LIKE ?;";
		params.add(String.valueOf(errorNum));
		params.add("%" + key + "%");
		return executeQuery(sql, params);
	}

	public List<ErrorDetailBean> getErrorByDescription(String error_bitid, String error_compoid, String key) {
		String sql = "select led.* from ld_error_details led";
		List<String> params = new ArrayList<String>();
		String concate = " where ";
		if (error_bitid != null && !error_bitid.isEmpty()) {
			sql += concate + "led.bit_id=?";
			params.add(error_bitid);
			concate = " and ";
		}
		if (error_compoid != null && !error_compoid.isEmpty()) {
			sql += concate + "led.error_compoid=?";
			params.add(error_compoid);
			concate = " and ";
		}
		// The key is always wrapped as a substring pattern, so an empty key matches every non-null
		// description in scope.
		sql += concate + "led.description LIKE ?;";
		params.add("%" + key + "%");
		return executeQuery(sql, params);
	}

	public ArrayList<ErrorDetailBean> getErrorByTitle(String key) {
		// Unlike the three-argument overload, this ignores bit_id and component and searches every
		// row.
		String sql = "SELECT  led.* FROM  ld_error_details led" + " WHERE led.title LIKE ?;";
		List<String> params = new ArrayList<String>();
		params.add("%" + key + "%");
		return executeQuery(sql, params);
	}
	
	public List<ErrorDetailBean> getErrorByTitle(String error_bitid, String error_compoid, String key) {
		String sql = "select led.* from ld_error_details led";
		List<String> params = new ArrayList<String>();
		String concate = " where ";
		if (error_bitid != null && !error_bitid.isEmpty()) {
			sql += concate + "led.bit_id=?";
			params.add(error_bitid);
			concate = " and ";
		}
		if (error_compoid != null && !error_compoid.isEmpty()) {
			sql += concate + "led.error_compoid=?";
			params.add(error_compoid);
			concate = " and ";
		}
		sql += concate + "led.title LIKE ?;";
		params.add("%" + key + "%");
		return executeQuery(sql, params);
	}

	// Runs the query with its bound parameters, then closes the result set, statement and connection
	private ArrayList<ErrorDetailBean> executeQuery(String sql, List<String> params) {
		ArrayList<ErrorDetailBean> list = new ArrayList<ErrorDetailBean>();
		ErrorDetailBean ed = null;
		ResultSet rs = null; 
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			// JDBC parameter indexes start at 1, hence i + 1; every value is bound as a string.
			for (int i = 0; i < params.size(); i++) {
				stmt.setString(i + 1, params.get(i));
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ed =  setValueFromRS(rs);
				list.add(ed);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Resources close in reverse order of opening, each in its own try so one failed close
			// does not skip the others.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} 
		}

		return list;
	}

	/**
	 * Every column is read by label, so a missing column throws SQLException and ends the row loop
	 * in executeQuery. error_compoid is read with getInt, which gives 0 for SQL NULL.
	 */
	private ErrorDetailBean setValueFromRS(ResultSet rs) throws SQLException {
		ErrorDetailBean ed = new ErrorDetailBean();
		ed.setDetailsId(rs.getLong("details_id"));
		ed.setError_number(rs.getString("error_number"));
		ed.setErrorId(rs.getString("full_error_id"));
		ed.setError_compoid(rs.getInt("error_compoid"));
		ed.setErrorTitle(rs.getString("Title"));
		ed.setCause(rs.getString("Cause"));
		ed.setAction(rs.getString("Action"));
		ed.setSolution(rs.getString("Solution"));
		ed.setDescription(rs.getString("Description"));
		ed.setChanges(rs.getString("Changes"));
		ed.setCymptoms(rs.getString("Symptoms"));
		ed.setErrormessage(rs.getString("ErrorMessage"));
		ed.setEventid(rs.getString("EventID"));
		ed.setImpact(rs.getString("Impact"));
		ed.setExplanation(rs.getString("Explanation"));
		ed.setKeywords(rs.getString("Keywords"));
		ed.setLevel(rs.getString("Level"));
		ed.setNote(rs.getString("Note"));
		ed.setPurpose(rs.getString("Purpose"));
		ed.setReasion(rs.getString("Reason"));
		ed.setReference(rs.getString("Refer"));
		ed.setRemark(rs.getString("Remark"));
		ed.setScope(rs.getString("Scope"));
		ed.setSeeAlso(rs.getString("SeeAlso"));
		ed.setSeverity(rs.getString("Severity"));
		ed.setSource(rs.getString("Source"));
		ed.setSqlcode(rs.getString("SqlCode"));
		ed.setType(rs.getString("Type"));
		ed.setVersions(rs.getString("Versions"));
		ed.setWarning(rs.getString("Warning"));
		ed.setResponse(rs.getString("Response"));
		ed.setSqlstat(rs.getString("SqlStat"));
		ed.setDetermination(rs.getString("Determination"));
		return ed;
	}
}
