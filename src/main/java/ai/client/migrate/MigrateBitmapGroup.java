/*
 * Rebuilds the ai_bitmap_group table from the hybrid vertices that UniHash lists. For each hybrid,
 * main asks BitGroup for the edge ids of its group and resolves each edge. It collects the parent
 * and child uids of every BaseAspect edge into a set. Then, with foreign key checks off, it
 * truncates the table and waits. persisteGroups writes each group through BitGroup.addGroup on the
 * same connection and commits once, and only then are the checks switched back on.
 */
package ai.client.migrate;

import ai.aspect.BaseAspect;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.edge.BaseEdge;
import ai.index.unindex.impl.UniHash;
import ai.mapping.bitmap.impl.BitGroup;
import ai.vertex.BaseVertex;
import ai.vertex.hybrid.BaseHybrid;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class MigrateBitmapGroup {
	public static void main(String[] argv) {
		UniHash uniHash = new UniHash();
		EdgeRepository repo = new EdgeRepository();
		NodeRepository nodeRepo = new NodeRepository();
		Collection<Integer> hybrids = uniHash.findAllHybrid();
		// Every group is read before the database is touched, so the truncate runs only after all
		// reads are done. A lookup that throws IOException ends the run before the truncate.
		Collection<Pair<BaseHybrid,Collection<Integer>>> groups = new ArrayList<>();
		BitGroup bitGroup = new BitGroup();
		for (Integer i:hybrids) {
			try {
				BaseVertex vertex = nodeRepo.getVertex(i);
				BaseHybrid hybrid = null;
				// Vertices that are missing or are not hybrids are skipped, so groups can end up
				// shorter than hybrids.
				if (vertex!=null&&vertex instanceof BaseHybrid) {
					hybrid = (BaseHybrid)vertex;
				}
				if (hybrid!=null) {
					Collection<Integer> edges = 
						bitGroup.getNodesByGid(hybrid.getGid());
					// A HashSet keeps a uid once even when it appears in several edges, for
					// example as parent of one aspect and child of another. Edges that are not
					// BaseAspect add nothing, and a hybrid with no such edges is still stored with
					// an empty set.
					Collection<Integer> nodes = new HashSet<>();
						for (Integer u:edges) {
							BaseEdge edge = repo.findEdgeByEid(u);
							if (edge instanceof BaseAspect) {
								BaseAspect asp = (BaseAspect)edge;
								nodes.add(asp.getParentUid());
								nodes.add(asp.getChildUid());
							}
						}
					System.out.println(String.format("Loaded Group %d with Edges: %s", hybrid.getGid(), nodes));
					groups.add(new ImmutablePair<>(hybrid,nodes));
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		
		System.out.println(String.format("About to migrate %d hybrids", groups.size()));
		
		IConn conn = new Conn();
		try {
			Statement disableForeignKey = conn.createStatement();
			// FOREIGN_KEY_CHECKS is a session setting in MySQL, so the truncate and every insert
			// must go through this same conn for it to take effect.
			disableForeignKey.execute("SET FOREIGN_KEY_CHECKS=0");
			disableForeignKey.close();
			truncateBitmapGroup(conn);
			persisteGroups(conn, groups, bitGroup);
			disableForeignKey = conn.createStatement();
			disableForeignKey.execute("SET FOREIGN_KEY_CHECKS=1");
			disableForeignKey.close();
			
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			conn.close();
		}
	}
	
	private static void truncateBitmapGroup(IConn conn) throws SQLException {
		Statement stmt = conn.createStatement();
		stmt.execute("TRUNCATE TABLE ai_bitmap_group");
		stmt.close();
		try {
			// Waits ten seconds after the truncate before any insert; an interrupt simply ends the
			// wait early and the migration continues.
			TimeUnit.SECONDS.sleep(10);
		} catch (InterruptedException e) {
			
		}
	}
	
	private static void persisteGroups(IConn conn, Collection<Pair<BaseHybrid,Collection<Integer>>> groups,BitGroup bitGroup) 
		throws SQLException{
		// With autocommit off, all addGroup writes in the loop become visible together at the
		// commit below.
		conn.setAutoCommit(false);
		for (Pair<BaseHybrid,Collection<Integer>> g:groups) {
			int gid = g.getLeft().getGid();
			bitGroup.addGroup(gid, g.getRight(), conn);
			System.out.println(String.format("Added %s With Group: %s", g.getLeft().getDesc(), g.getRight()));
		}
		System.out.println("committing...");
		conn.commit();
	}
}
