/*
 * Turns the keywords of each relation into graph nodes and then joins them into one relation
 * hybrid per relation. migrateElementaryKeywords walks every relation's keyword ids from
 * BitRelation and reads each word from the segment dictionary. It either creates a "relatives"
 * node or re-aliases an existing node or hybrid and tags it with the relation id, and it returns a
 * kid-to-uid map. migrateCompositeKeywords uses that map to gather each relation's uids across all
 * its keyword sets. It defines a hybrid whose description joins the member descriptions. An
 * IOException in the first step means the second never runs.
 */
package ai.client.migrate;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.DictRepository;
import ai.dao.store.NodeRepository;
import ai.index.AiTextDictionary;
import ai.index.unindex.impl.UniHash;
import ai.keywords.SubstitutionUtil;
import ai.mapping.bitmap.impl.BitRelation;
import ai.mapping.meta.impl.Relations;
import ai.vertex.BaseVertex;
import ai.vertex.hybrid.BaseHybrid;
import ai.vertex.node.BaseNode;
import ai.vertex.node.NodeData;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MigrateRelation {
	
	public static void main(String[] argv) {
		NodeRepository repo = new NodeRepository();
		UniHash uniHash = new UniHash();
		try {
			Map<Integer,Integer> uidMap = migrateElementaryKeywords(repo,uniHash);
			migrateCompositeKeywords(repo,uidMap);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static Map<Integer,Integer> migrateElementaryKeywords(NodeRepository nodeRepo, UniHash uniHash) throws IOException {
		Map<Integer,Integer> result = new HashMap<Integer,Integer>();
		try (IConn conn = new Conn()) {
			Collection<Relations> rels = new Relations().listRelation();
			// Find the kid inside the segDict first
			AiTextDictionary segmentDict = new DictRepository().bind("SegmentCh", new String[]{"SegmentEn"});
			BitRelation keywords = new BitRelation();
			// Declared outside the loops and reassigned for every kid.
			Integer uid;
			for (Relations r:rels) {
				int gid = r.getRelKeywordGroup();
				Collection<Integer> kids = keywords.getKidByGid(conn,gid);
				for (Integer i:kids) {
					System.out.println(String.format("Working on kid: %d rid: %d", i, r.getId()));
					String entry = segmentDict.getWord(i);
					// The lookup returns a map keyed by plain text, so the word itself is the key;
					// null means no node exists yet and a new one is added.
					uid = SubstitutionUtil.lookupByPlainText(entry).get(entry);
					if (uid==null) {
						NodeData node = new NodeData(entry, entry, -1);
						node.set("relation_id", r.getId());
						uid = nodeRepo.addNode("relatives", node);
					} else {
						BaseVertex data = nodeRepo.getVertex(uid);
						Map<Integer,String> migrationMap = new HashMap<>();
						if (data instanceof BaseNode) {
							BaseNode node = (BaseNode)data;
							migrationMap.put(uid, "relatives");
							NodeData toUpdate = new NodeData(uid.intValue(), node.getDesc(), node.getSubAspectJoin());
							toUpdate.setName(node.getName());
							toUpdate.set("relation_id", r.getId());
							// The alias migration runs before updateNode rewrites the node, which
							// keeps its description, sub-aspect join and name and adds
							// relation_id.
							nodeRepo.migrateNodesByAlias(migrationMap);
							nodeRepo.updateNode(uid, toUpdate);
						} else if (data instanceof BaseHybrid) {
							BaseHybrid hybrid = (BaseHybrid)data;
							// A hybrid moves under "relation" rather than "relatives" and also
							// keeps its gid.
							migrationMap.put(uid, "relation");
							NodeData toUpdate = new NodeData(uid.intValue(), hybrid.getDesc(), hybrid.getSubAspectJoin());
							toUpdate.setName(hybrid.getName());
							toUpdate.set("relation_id", r.getId());
							toUpdate.set("gid", hybrid.getGid());
							nodeRepo.migrateNodesByAlias(migrationMap);
							nodeRepo.updateNode(uid, toUpdate);
						} else {
							// uid is left as found, so a positive uid of an unknown vertex type is
							// still recorded below.
							System.out.println("Unknown existing node with uid: " +uid);
						}
					}
					// Only positive uids go into the map; kids that fail stay out and are skipped
					// in the composite step.
					if (uid>0) {
						result.put(i, uid);
					} else {
						System.out.println("Failed to migrate kid: " +i);
					}
				}
			}	
		}
		catch (SQLException e){
			// SQLException is wrapped so main handles every failure through one IOException path.
			throw new IOException(e);
		}
		return result;
	}
	
	private static void migrateCompositeKeywords(NodeRepository nodeRepo, Map<Integer,Integer> idUidMap) 
			throws IOException {
		
		try (IConn conn = new Conn()) {
			Collection<Relations> rels = new Relations().listRelation();
			BitRelation keywords = new BitRelation();
			
			for (Relations r:rels) {
				int gid = r.getRelKeywordGroup();
				System.out.println(String.format("Working on rid: %d set", r.getId()));
				Map<Integer,Collection<Integer>> sets = keywords.getKidSets(conn, gid);
				// A HashSet counts a uid once even if it appears in several keyword sets of the
				// same relation.
				Collection<Integer> uids = new HashSet<>();
				for (Collection<Integer> kids:sets.values()) {
					for (Integer i:kids) {
						Integer uid = idUidMap.get(i);
						// A kid whose elementary migration failed has no uid and is left out.
						if (uid != null) {
							uids.add(uid);
						}
					}
				}
				// Relations with fewer than two distinct uids get no hybrid.
				if (uids.size()>1) {
					NodeData data = new NodeData(r.getName(),createCompositeDesc(uids,nodeRepo),-1);
					data.set("relation_id", r.getId());
					data.set("comments", r.getName());
					nodeRepo.defineHybrid("relation", data, uids);
				}
			}
		}
		catch (SQLException e){
			throw new IOException(e);
		}
	}
	
	private static String createCompositeDesc(Collection<Integer> uids, NodeRepository repo) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Integer i:uids) {
			BaseVertex v = repo.getVertex(i);
			// Descriptions are joined with single spaces in set iteration order, and the trailing
			// space is removed below; "a" and "b" give "a b", and no uids give "".
			sb.append(v.getDesc()).append(" ");
		}
		if (sb.length()>0) {
			sb.deleteCharAt(sb.length()-1);
		}
		return sb.toString();
	}
}
