package ai.index.subindex.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.CategoryInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The reader of the categories ai_subindex_category.
 */
public class SubCategory {

	/**
	 * Every category, by cid; on a failing query the ones read so far.
	 */
	public Collection<CategoryInfo> getCategories() {
		return read("select cid, name from ai_subindex_category order by cid", null);
	}

	/**
	 * The first limit categories, by cid (fewer when there are fewer); on a failing query the ones
	 * read so far.
	 */
	public Collection<CategoryInfo> getCategories(int limit) {
		return read("select cid, name from ai_subindex_category order by cid limit ?", limit);
	}

	/**
	 * The category cid, null when there is none.
	 */
	public CategoryInfo getCategorieById(int cid) {
		final List<CategoryInfo> found = read("select cid, name from ai_subindex_category where cid = ?", cid);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The categories the query gives; param (a cid or a limit), when not null, is its parameter.
	 */
	private List<CategoryInfo> read(String sql, Integer param) {
		final List<CategoryInfo> result = new ArrayList<CategoryInfo>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			if (null != param) {
				ps.setInt(1, param);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(new CategoryInfo(rs.getInt("cid"), rs.getString("name")));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}
}
