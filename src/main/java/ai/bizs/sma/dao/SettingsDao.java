/*
 * Looks up element and unindex-node data over JDBC for SettingHandler. Each method opens its own
 * Conn, runs one parameterized query and closes the connection in finally, so no connection is
 * shared between calls. Single-value lookups keep the last row read, and list lookups keep all
 * rows in result order. On SQLException the trace is printed and the default comes back: null, -1,
 * or the list as filled so far.
 */
package ai.bizs.sma.dao;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.vertex.node.impl.Element;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class SettingsDao {

	
	/**
	 * Matches the name case-insensitively, with lower() on both sides. Returns null when no row
	 * matches, and the element from the last row when several match.
	 */
	public Element getElementByName(String elementName){
        String sql = "select t.node_id,t.name,t.desc from ai_node_element t WHERE lower(t.name) = lower(?)";
        System.out.println(sql);
        ResultSet rs = null;
        PreparedStatement ps = null;
        IConn conn = new Conn();
        Element element=null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, elementName);
            rs = ps.executeQuery();
            while(rs.next()){
            	element = new Element(rs.getInt("node_id"), rs.getString("name"), rs.getString("desc"));
            }
            return element;
        } catch (SQLException e) {
            e.printStackTrace();
        }finally{
            // Closing in finally runs on every path, including the early return inside try.
            conn.close();
            rs = null;
            ps = null;
        }
        return element;
	}
	
	/**
	 * Maps an element node id to its nid in ai_unindex_node, limited to rows with
	 * sub_node_table_index 26. Returns -1 when no row matches.
	 */
	public int getUniNidOfNode(int nodeId){
        String sql = "select nid from ai_unindex_node t WHERE t.sub_id_in_table = ?  and t.sub_node_table_index = 26";
        ResultSet rs = null;
        PreparedStatement ps = null;
        IConn conn = new Conn();
        int result=-1;
        
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, nodeId);
            rs = ps.executeQuery();
            while(rs.next()){
            	result = rs.getInt("nid");
            }
            return result;
        } catch (SQLException e) {
            e.printStackTrace();
        }finally{
            conn.close();
            rs = null;
            ps = null;
        }
        return result;
	}
	
	/**
	 * Returns the parent_uid of every attribute row whose lowercased comments begin with attrName
	 * followed by "-->".
	 */
	public ArrayList<Integer> getUniNidsByAttrName(String attrName){
        String sql = "select parent_uid from ai_aspect_element_attribute t  WHERE LOWER(t.comments) like ?";
        System.out.println(sql);
        ResultSet rs = null;
        PreparedStatement ps = null;
        IConn conn = new Conn();
        ArrayList<Integer> uniNidsList=new ArrayList<Integer>();
        
        try {
            ps = conn.prepareStatement(sql);
            // Example: "Type" becomes the pattern "type-->%". A % or _ inside attrName also acts
            // as a LIKE wildcard.
            ps.setString(1, attrName.toLowerCase()+"-->%");
            rs = ps.executeQuery();
            while(rs.next()){
            	uniNidsList.add(rs.getInt("parent_uid"));
            }
            return uniNidsList;
        } catch (SQLException e) {
            e.printStackTrace();
        }finally{
            conn.close();
            rs = null;
            ps = null;
        }
        return uniNidsList;
	}
	
	/**
	 * Returns the parent uids of rows that have uniNid as child. An empty list means no parents,
	 * which ends SettingHandler's walk for that uid.
	 */
	public ArrayList<Integer> getAncestorsByUniNid(int uniNid){
        String sql = "select parent_uid from ai_aspect_element_attribute t  WHERE child_uid = ? ";
        ResultSet rs = null;
        PreparedStatement ps = null;
        IConn conn = new Conn();
        ArrayList<Integer> uniNidsList=new ArrayList<Integer>();
        
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, uniNid);
            rs = ps.executeQuery();
            while(rs.next()){
            	uniNidsList.add(rs.getInt("parent_uid"));
            }
            return uniNidsList;
        } catch (SQLException e) {
            e.printStackTrace();
        }finally{
            conn.close();
            rs = null;
            ps = null;
        }
        return uniNidsList;
	}
	
	/**
	 * Resolves a uni nid to its element by joining sub_id_in_table to node_id. Returns null when
	 * nothing joins.
	 */
	public Element getElementByUniNid(int uniNid) {
        String sql = "select a.node_id,a.name,a.desc from ai_unindex_node u, ai_node_element a  WHERE u.nid = ? and u.sub_id_in_table = a.node_id ";
        ResultSet rs = null;
        PreparedStatement ps = null;
        IConn conn = new Conn();
        Element element=null;
        
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, uniNid);
            rs = ps.executeQuery();
            while(rs.next()){
            	element = new Element(rs.getInt("node_id"), rs.getString("name"), rs.getString("desc"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }finally{
            conn.close();
            rs = null;
            ps = null;
        }
        // The null check lets the log line print "null" instead of failing when no element was
        // found.
        System.out.println("got Element:"+(element == null ? null : element.getName()));
        return element;
	}
}
