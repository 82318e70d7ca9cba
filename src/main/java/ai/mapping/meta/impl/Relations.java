package ai.mapping.meta.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * A relation type, a row of ai_meta_relation(id, name, chinese, desc, uni_direction, regex,
 * rel_keyword_group); an aspect's relation_id is one of the ids. As JSON its keys are the columns.
 */
public class Relations {
	private static final Gson gson = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

	private int id;
	private String name;
	private String chinese;
	private String desc;
	private int uniDirection;
	private String regex;
	private int relKeywordGroup;

	public Relations() {
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getRelKeywordGroup() {
		return relKeywordGroup;
	}

	/**
	 * Every relation type, by id.
	 */
	public List<Relations> listRelation() throws SQLException {
		final List<Relations> relations = new ArrayList<Relations>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select id, name, chinese, `desc`, uni_direction, regex, rel_keyword_group"
					+ " from ai_meta_relation order by id");
			rs = ps.executeQuery();
			while (rs.next()) {
				final Relations relation = new Relations();
				relation.id = rs.getInt("id");
				relation.name = rs.getString("name");
				relation.chinese = rs.getString("chinese");
				relation.desc = rs.getString("desc");
				relation.uniDirection = rs.getInt("uni_direction");
				relation.regex = rs.getString("regex");
				relation.relKeywordGroup = rs.getInt("rel_keyword_group");
				relations.add(relation);
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return relations;
	}

	/**
	 * The relation types as a JSON array of {"id", "name", "chinese", "desc", "uni_direction", "regex",
	 * "rel_keyword_group"} (null gives "null").
	 */
	public String list2json(List<Relations> relations) {
		return gson.toJson(relations);
	}

	/**
	 * Adds a relation type; uni_direction is 1 for a relation of one direction, 0 else.
	 * 
	 * @return its new id; "-8" when the name is taken, "-7" for an empty name or a uni_direction
	 *         that is no integer, "-3" on a database error
	 */
	public String addRelation(String name, String chinese, String desc, String uniDirection, String regex) {
		final int direction;
		try {
			direction = Integer.parseInt(uniDirection.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return Integer.toString(-7);
		}
		if (null == name || name.isEmpty()) {
			return Integer.toString(-7);
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("insert ignore into ai_meta_relation(name, chinese, `desc`, uni_direction, regex)"
					+ " values(?, ?, ?, ?, ?)", new String[] { "id" });
			ps.setString(1, name);
			ps.setString(2, chinese);
			ps.setString(3, desc);
			ps.setInt(4, direction);
			ps.setString(5, regex);
			if (0 == ps.executeUpdate()) {
				return Integer.toString(-8);
			}
			rs = ps.getGeneratedKeys();
			rs.next();
			return Integer.toString(rs.getInt(1));
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return Integer.toString(-3);
	}
}
