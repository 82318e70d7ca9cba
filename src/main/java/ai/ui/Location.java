package ai.ui;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

/**
 * The position of a node in the graph UI, a row of ai_ui_location(nid, locx, locy, ox, oy, oz): 2-D
 * (locx, locy) and 3-D (ox, oy, oz); a position is kept per node, whatever aspect shows it. As JSON
 * {"nid":12,"locx":10,"locy":20,"ox":1.5,"oy":0.0,"oz":2.0}, unset coordinates left out.
 */
public class Location {
	private static final Gson gson = new Gson();

	private int nid;
	private Integer locx;
	private Integer locy;
	private Double ox;
	private Double oy;
	private Double oz;

	public Location() {
	}

	public int getNid() {
		return nid;
	}

	public void setNid(int nid) {
		this.nid = nid;
	}

	public void setLocx(int locx) {
		this.locx = locx;
	}

	public void setLocy(int locy) {
		this.locy = locy;
	}

	/**
	 * The position of the node as JSON; "{}" when none is stored, "-7" when nid is no number, "-3" on
	 * a database error. The aspect is not used: positions are kept per node.
	 */
	public String getLocation(String nid, String aspectName) {
		try {
			final List<Location> locations = read(new String[] { nid });
			return locations.isEmpty() ? "{}" : gson.toJson(locations.get(0));
		} catch (NumberFormatException | NullPointerException e) {
			return Integer.toString(-7);
		} catch (SQLException e) {
			e.printStackTrace();
			return Integer.toString(-3);
		}
	}

	/**
	 * The positions of the nodes that have one, in the order given, as a JSON array; "-7" when a nid
	 * is no number, "-3" on a database error. The aspect is not used: positions are kept per node.
	 */
	public String getLocations(String[] nids, String aspectName) {
		try {
			return gson.toJson(null == nids ? new ArrayList<Location>() : read(nids));
		} catch (NumberFormatException | NullPointerException e) {
			return Integer.toString(-7);
		} catch (SQLException e) {
			e.printStackTrace();
			return Integer.toString(-3);
		}
	}

	/**
	 * The stored positions of the nodes, in the order given.
	 */
	private static List<Location> read(String[] nids) throws SQLException {
		final List<Location> locations = new ArrayList<Location>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select nid, locx, locy, ox, oy, oz from ai_ui_location where nid = ?");
			for (String nid : nids) {
				ps.setInt(1, Integer.parseInt(nid.trim()));
				rs = ps.executeQuery();
				if (rs.next()) {
					final Location location = new Location();
					location.nid = rs.getInt("nid");
					location.locx = (Integer) rs.getObject("locx");
					location.locy = (Integer) rs.getObject("locy");
					location.ox = (Double) rs.getObject("ox");
					location.oy = (Double) rs.getObject("oy");
					location.oz = (Double) rs.getObject("oz");
					locations.add(location);
				}
				rs.close();
				rs = null;
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return locations;
	}

	/**
	 * Stores the 2-D position of the node.
	 * 
	 * @return "1" added, "2" changed; "-7" when an argument is no integer, "-3" on a database error
	 */
	public String addNodeLocation(String nid, String locx, String locy) {
		try {
			return save(Integer.parseInt(nid.trim()), "locx = ?, locy = ?", Integer.valueOf(locx.trim()),
					Integer.valueOf(locy.trim()));
		} catch (NumberFormatException | NullPointerException e) {
			return Integer.toString(-7);
		}
	}

	/**
	 * Stores the 3-D position of the node.
	 * 
	 * @return "1" added, "2" changed; "-7" when nid is no integer or a coordinate no number, "-3" on a
	 *         database error
	 */
	public String addSolidLocation(String nid, String ox, String oy, String oz) {
		try {
			return save(Integer.parseInt(nid.trim()), "ox = ?, oy = ?, oz = ?", Double.valueOf(ox.trim()),
					Double.valueOf(oy.trim()), Double.valueOf(oz.trim()));
		} catch (NumberFormatException | NullPointerException e) {
			return Integer.toString(-7);
		}
	}

	/**
	 * Deletes the position of the node; whether there was one.
	 */
	public boolean delLoction(int nid) {
		IConn conn = new Conn();
		try {
			return BaseIndex.update(conn, "delete from ai_ui_location where nid = ?", nid) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return false;
	}

	/**
	 * Sets the columns (assignments "column = ?") of the node's row to the values, adding the row
	 * when there is none: "1" added, "2" changed, "-3" on a database error.
	 */
	private static String save(int nid, String assignments, Object... values) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			conn.setAutoCommit(false);
			final boolean added = 1 == BaseIndex.update(conn, "insert ignore into ai_ui_location(nid) values(?)", nid);
			ps = conn.prepareStatement("update ai_ui_location set " + assignments + " where nid = ?");
			for (int i = 0; i < values.length; ++i) {
				ps.setObject(i + 1, values[i]);
			}
			ps.setInt(values.length + 1, nid);
			ps.executeUpdate();
			conn.commit();
			return Integer.toString(added ? 1 : 2);
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return Integer.toString(-3);
	}
}
