package ai.index.unindex.impl;

import ai.aspect.impl.CommandLine;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.edge.BaseEdge;
import ai.exception.FieldException;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubAspect;
import ai.index.unindex.BaseUnindex;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The unified index of edges, ai_unindex_edge(eid, sub_aspect_table_index, sub_id_in_table). The
 * edges with a name are the command lines (CommandLine.findAll): "command argument".
 */
public class UniEdge {

	/** The names of the command lines, by uid. */
	public static List<String> getAllEdge() {
		final List<String> names = new ArrayList<String>();
		for (CommandLine line : CommandLine.findAll()) {
			names.add(line.getName());
		}
		return names;
	}

	/**
	 * Gives the saved command line (a row of the aspect table) a new uid in ai_unindex_edge.
	 * 
	 * @return the uid; -1 when the command-line aspect is not registered, -3 on a database error
	 * @throws FieldException when the edge is no command line saved in the aspect table
	 */
	public int addEdge(BaseEdge edge) throws FieldException {
		if (!(edge instanceof CommandLine) || ((CommandLine) edge).getRowId() <= 0) {
			throw new FieldException("Only a saved command line can be added to the unified edge index");
		}
		final SubAspect aspect = SubAspect.findByAlias(CommandLine.ALIAS);
		if (null == aspect) {
			return -1;
		}
		final int eid = BaseUnindex.getNextAvailableUid();
		if (eid < 0) {
			return eid;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert into ai_unindex_edge (eid, sub_aspect_table_index, sub_id_in_table) values (?, ?, ?)");
			ps.setInt(1, eid);
			ps.setInt(2, aspect.getSubId());
			ps.setInt(3, ((CommandLine) edge).getRowId());
			ps.executeUpdate();
			return eid;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return -3;
	}

	/** The uid of the command line of the name (the lowest); -1 when there is none. */
	public int getEidByName(String name) {
		for (CommandLine line : CommandLine.findAll()) {
			if (line.getName().equals(name)) {
				return line.getUid();
			}
		}
		return -1;
	}

	/** The row (in the aspect table) of the command line of the name (the lowest uid); -1 when there is none. */
	public int getEdgeSubId(String name) {
		for (CommandLine line : CommandLine.findAll()) {
			if (line.getName().equals(name)) {
				return line.getRowId();
			}
		}
		return -1;
	}
}
