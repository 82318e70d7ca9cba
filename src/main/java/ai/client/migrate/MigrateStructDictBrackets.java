/*
 * Rebuilds the struct dictionary with bracket ids. It reads every dictionary entry into memory,
 * then truncates ai_dict_struct and ai_util_struct_brackets with foreign key checks off and reruns
 * CalculateStructBrackets. In one transaction, it parses each entry's encoding, finds its bracket
 * id and reinserts the entry with that id.
 */
package ai.client.migrate;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.joins.BracketDao;
import ai.dao.joins.StructBracketDao;
import ai.index.StructureDict;
import ai.index.unindex.impl.StructureDictEntry;
import ai.learn.struct.EncodingTreeUtil;
import ai.learn.struct.StructEncodingTree;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Used to migrate the brackets from the original struct 
 * encodings 
 *
 */
public class MigrateStructDictBrackets {
	public static void main(String[] args) {
		StructureDict dict = new StructureDict();
		// Entries are read here, before the tables are truncated, and reinserted later from
		// memory.
		Collection<StructureDictEntry> entries = dict.findAll();
		
		try (IConn conn = new Conn("ai")) {
		
			try {
				conn.executeUpdate("set foreign_key_checks=0");
				conn.executeUpdate("TRUNCATE ai_dict_struct");
				conn.executeUpdate("TRUNCATE ai_util_struct_brackets");
				conn.executeUpdate("set foreign_key_checks=1");
			} catch (SQLException e) {
				e.printStackTrace();
				// Exiting here stops the run before the bracket recalculation.
				System.exit(1);
			}
		}
		//Make sure the bracket table is filled
		CalculateStructBrackets.main(new String[]{"calcBrackets"});
		
		try (IConn conn = new Conn("ai")) {
			conn.setAutoCommit(false);
			BracketDao dao = new StructBracketDao();
			for (StructureDictEntry entry:entries) {
				StructEncodingTree t = 
					EncodingTreeUtil.parseStructTree(entry.getStructEncoding());
				String bracket = t.getBracketEncoding();
				int id = dao.findByBracket(bracket);
				// -1 means no bracket matched; such entries are reported and not reinserted.
				if (id!=-1) {
					entry.setBracketID(id);
					dict.insert(entry.getDid(), entry, conn);
				} else {
					System.out.println("Failed to find bracket for: " + entry.getStructEncoding() );
				}
			}
			conn.commit();
		}
		catch (SQLException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
