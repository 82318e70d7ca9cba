package ai.mapping.bitmap.impl;

import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The keyword groups ai_bitmap_relation(gid, wset, kid, wildcard): word kid (a did of
 * ai_unindex_dict) belongs to word set wset of keyword group gid (ai_meta_relation.rel_keyword_group).
 */
public class BitRelation {

	/**
	 * The distinct kids of the keyword group gid, ascending; on the caller's connection.
	 */
	public Collection<Integer> getKidByGid(IConn conn, int gid) throws SQLException {
		final List<Integer> kids = new ArrayList<Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select distinct kid from ai_bitmap_relation where gid = ? order by kid");
			ps.setInt(1, gid);
			rs = ps.executeQuery();
			while (rs.next()) {
				kids.add(rs.getInt(1));
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return kids;
	}

	/**
	 * The word sets of the keyword group gid: wset -> its kids, both ascending; on the caller's
	 * connection.
	 */
	public Map<Integer, Collection<Integer>> getKidSets(IConn conn, int gid) throws SQLException {
		final Map<Integer, Collection<Integer>> sets = new LinkedHashMap<Integer, Collection<Integer>>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select wset, kid from ai_bitmap_relation where gid = ? order by wset, kid");
			ps.setInt(1, gid);
			rs = ps.executeQuery();
			while (rs.next()) {
				sets.computeIfAbsent(rs.getInt(1), k -> new ArrayList<Integer>()).add(rs.getInt(2));
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return sets;
	}
}
