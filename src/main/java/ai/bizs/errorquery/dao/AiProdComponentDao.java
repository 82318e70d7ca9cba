package ai.bizs.errorquery.dao;

import ai.bizs.errorquery.entity.ProdComponent;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Components of the products (ld_prod_component). Each method opens its own connection and closes
 * it; SQL errors are printed and the default result returned.
 */
public class AiProdComponentDao {

	/** The component compoId; an empty ProdComponent (ids 0, name null) when there is none. */
	public ProdComponent getProComponentById(int compoId) {
		String sql = "select compo_id, compo_name, compo_desc, prod_id from ld_prod_component where compo_id = ?";
		ProdComponent result = new ProdComponent();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, compoId);
			rs = ps.executeQuery();
			if (rs.next()) {
				result.setCompoId(rs.getLong("compo_id"));
				result.setComponame(rs.getString("compo_name"));
				result.setCompo_descreption(rs.getString("compo_desc"));
				result.setProdId(rs.getLong("prod_id"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/** The ids, ascending, of the components named name, case ignored; empty when none. */
	public List<String> getCompByName(String name) {
		return idsByName("select compo_id from ld_prod_component where lower(compo_name) = lower(?) order by compo_id", name);
	}

	/** The ids, ascending, of the products (ld_product) named name, case ignored; empty when none. */
	public List<String> getProdByName(String name) {
		return idsByName("select prod_id from ld_product where lower(prod_name) = lower(?) order by prod_id", name);
	}

	/** The first column of the rows the query gives for name. */
	private List<String> idsByName(String sql, String name) {
		List<String> result = new ArrayList<String>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}
}
