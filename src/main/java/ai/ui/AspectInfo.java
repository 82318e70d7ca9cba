package ai.ui;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubAspect;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The aspects as the graph UI and the services see them.
 */
public class AspectInfo {

	/**
	 * The aliases of the aspects of the category (by name): those with an edge touching a node whose
	 * table is linked to the category.
	 */
	public List<String> getAspectAliases(String category) {
		final List<String> aliases = new ArrayList<String>();
		final List<SubAspect> aspects = new SubAspect().listAspect();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (SubAspect aspect : aspects) {
				ps = conn.prepareStatement("select exists(select 1 from " + aspect.getSubTableName() + " a"
						+ " join ai_unindex_node n on n.nid = a.parent_uid or n.nid = a.child_uid"
						+ " join ai_subindex_node_category nc on nc.sub_id = n.sub_node_table_index"
						+ " join ai_subindex_category c on c.cid = nc.cid where c.name = ?)");
				ps.setString(1, category);
				rs = ps.executeQuery();
				if (rs.next() && rs.getBoolean(1)) {
					aliases.add(aspect.getAlias());
				}
				rs.close();
				ps.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return aliases;
	}

	/**
	 * The aliases of the aspects whose relation_id is one of the ids, by sub_id; the caller's
	 * connection stays open.
	 */
	public List<String> listAspectAliasByRelationType(List<Integer> relationIds, IConn conn) {
		final List<String> aliases = new ArrayList<String>();
		if (relationIds.isEmpty()) return aliases;
		final String sql = "select alias from ai_subindex_aspect where relation_id in ("
				+ String.join(", ", Collections.nCopies(relationIds.size(), "?")) + ") order by sub_id";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < relationIds.size(); ++i) {
				ps.setInt(i + 1, relationIds.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				aliases.add(rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return aliases;
	}
}
