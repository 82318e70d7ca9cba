package ai.aspect.impl;

import ai.aspect.BaseAspect;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.edge.BaseEdge;
import ai.edge.impl.EdgeDirection;
import ai.exception.FieldException;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubAspect;
import ai.index.subindex.impl.SubNode;
import ai.vertex.BaseVertex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A command line: an edge of the aspect "command_line" (ai_aspect_command_line) from a command (parent)
 * to an argument (child). Its name is the command's name, a space and the argument's name. getUid() is
 * its uid in ai_unindex_edge (-1 until UniEdge adds it); getRowId() its row in the aspect table.
 */
public class CommandLine extends BaseAspect {
	/** The alias of the aspect of the command lines. */
	public static final String ALIAS = "command_line";

	private int rowId;
	private final String desc;
	private final String name;

	public CommandLine(BaseVertex parent, BaseVertex child, String direction, String desc) {
		super(-1, parent.getUid(), child.getUid(), null == direction ? null : EdgeDirection.parseString(direction));
		this.rowId = -1;
		this.desc = desc;
		this.name = null;
	}

	/**
	 * The command line of the row edgeId of the aspect table; its ends are -1 and its row -1 when there
	 * is no such row.
	 */
	public CommandLine(int edgeId) {
		this(read(edgeId));
	}

	private CommandLine(Object[] row) {
		super((Integer) row[0], (Integer) row[1], (Integer) row[2], (EdgeDirection) row[3]);
		this.rowId = (Integer) row[4];
		this.desc = (String) row[5];
		this.name = (String) row[6];
	}

	public int getRowId() {
		return rowId;
	}

	public String getDesc() {
		return desc;
	}

	/** The name ("command argument"); null when it was not read from the store. */
	public String getName() {
		return name;
	}

	/**
	 * Whether a command line from the same parent to the same child is stored already; false also on a
	 * database error.
	 */
	public boolean checkInsertToLocal() {
		final SubAspect aspect = aspect();
		if (null == aspect) {
			return false;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select exists(select 1 from " + aspect.getSubTableName()
					+ " where parent_uid = ? and child_uid = ?)");
			ps.setInt(1, getParentUid());
			ps.setInt(2, getChildUid());
			rs = ps.executeQuery();
			return rs.next() && rs.getBoolean(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return false;
	}

	/**
	 * Inserts the row of the command line (parent_uid, child_uid, direction, desc) on the caller's
	 * connection; UniEdge.addEdge then gives it its uid.
	 * 
	 * @return the row id; -1 when the aspect is not registered or an end is not in the unified index,
	 *         -3 on a database error
	 * @throws FieldException when the direction is none of "->", "<-", "--", "0", "1", "2"
	 */
	public int saveToLocal(IConn conn) throws FieldException {
		if (null == getDirection()) {
			throw new FieldException("The direction of a command line must be ->, <-, -- or 0, 1, 2");
		}
		final SubAspect aspect = aspect();
		if (null == aspect) {
			return -1;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (!BaseEdge.isIndexed(getParentUid(), conn) || !BaseEdge.isIndexed(getChildUid(), conn)) {
				return -1;
			}
			ps = conn.prepareStatement("insert into " + aspect.getSubTableName()
					+ " (parent_uid, child_uid, direction, `desc`) values (?, ?, ?, ?)", new String[] { "id" });
			ps.setInt(1, getParentUid());
			ps.setInt(2, getChildUid());
			ps.setInt(3, getDirection().getCode());
			ps.setString(4, desc);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			rowId = rs.next() ? rs.getInt(1) : -3;
			return rowId;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return -3;
	}

	/** The aspect of the command lines; null when it is not registered. */
	static SubAspect aspect() {
		final SubAspect aspect = SubAspect.findByAlias(ALIAS);
		return null == aspect || !SubAspect.isTableName(aspect.getSubTableName()) ? null : aspect;
	}

	/** Makes one result of a row of the command lines' query. */
	public interface RowReader<T> {
		T read(ResultSet rs) throws SQLException;
	}

	/**
	 * Every command line with a uid whose parent is a command and whose child an argument, by uid; those
	 * read so far on a database error.
	 */
	public static List<CommandLine> findAll() {
		return findAll("e.eid, l.parent_uid, l.child_uid, l.direction, l.id, l.`desc`, c.name, a.name",
				rs -> new CommandLine(new Object[] { rs.getInt(1), rs.getInt(2), rs.getInt(3),
						EdgeDirection.parseString(rs.getString(4)), rs.getInt(5), rs.getString(6),
						rs.getString(7) + " " + rs.getString(8) }));
	}

	/**
	 * The columns (of e the edge, l the line, c its command, a its argument) of every command line with a
	 * uid whose parent is a command and whose child an argument, read by the reader, by uid; those read so
	 * far on a database error.
	 */
	public static <T> List<T> findAll(String columns, RowReader<T> reader) {
		final List<T> lines = new ArrayList<T>();
		final SubAspect aspect = aspect();
		if (null == aspect) {
			return lines;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final SubNode command = SubNode.findByAlias("command", conn);
			final SubNode argument = SubNode.findByAlias("argument", conn);
			if (null == command || null == argument || !SubAspect.isTableName(command.getSubTableName())
					|| !SubAspect.isTableName(argument.getSubTableName())) {
				return lines;
			}
			ps = conn.prepareStatement("select " + columns
					+ " from ai_unindex_edge e join " + aspect.getSubTableName() + " l on l.id = e.sub_id_in_table"
					+ " join ai_unindex_node pc on pc.nid = l.parent_uid and pc.sub_node_table_index = ?"
					+ " join " + command.getSubTableName() + " c on c.node_id = pc.sub_id_in_table"
					+ " join ai_unindex_node pa on pa.nid = l.child_uid and pa.sub_node_table_index = ?"
					+ " join " + argument.getSubTableName() + " a on a.node_id = pa.sub_id_in_table"
					+ " where e.sub_aspect_table_index = ? order by e.eid");
			ps.setInt(1, command.getSubId());
			ps.setInt(2, argument.getSubId());
			ps.setInt(3, aspect.getSubId());
			rs = ps.executeQuery();
			while (rs.next()) {
				lines.add(reader.read(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return lines;
	}

	/** The fields of the row edgeId: uid, parent, child, direction, row id, desc, name (null). */
	private static Object[] read(int edgeId) {
		final Object[] row = new Object[] { -1, -1, -1, null, -1, null, null };
		final SubAspect aspect = aspect();
		if (null == aspect) {
			return row;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select coalesce(e.eid, -1), l.parent_uid, l.child_uid, l.direction, l.id, l.`desc` from "
					+ aspect.getSubTableName() + " l left join ai_unindex_edge e on e.sub_aspect_table_index = ?"
					+ " and e.sub_id_in_table = l.id where l.id = ?");
			ps.setInt(1, aspect.getSubId());
			ps.setInt(2, edgeId);
			rs = ps.executeQuery();
			if (rs.next()) {
				return new Object[] { rs.getInt(1), rs.getInt(2), rs.getInt(3), EdgeDirection.parseString(rs.getString(4)),
						rs.getInt(5), rs.getString(6), null };
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return row;
	}
}
