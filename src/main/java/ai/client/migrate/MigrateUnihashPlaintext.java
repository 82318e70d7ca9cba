/*
 * Migrates the plain texts held by UniHash into dictionary-based node indexes. main picks one of
 * two modes. The regular mode indexes each trimmed plain text of 200 characters or fewer as one
 * string. The extended mode takes each node's vertex description, falling back to the plain text,
 * and splits descriptions over 200 characters into sentences or short phrases. Each piece goes
 * through migrateString, which resolves or creates a dictionary id, writes a level-one link and
 * then a level-two link for each word found in the standard dictionaries. Both modes run every
 * write on one connection with autocommit off, commit once at the end and roll back on any
 * SQLException.
 */
package ai.client.migrate;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.DictRepository;
import ai.dao.store.NodeRepository;
import ai.index.AiTextDictionary;
import ai.index.BaseIndex;
import ai.index.DictZindex;
import ai.index.QuickZindex;
import ai.index.unindex.impl.UniDict;
import ai.index.unindex.impl.UniHash;
import ai.utils.StringUtils;
import ai.vertex.BaseVertex;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

public class MigrateUnihashPlaintext {
    /**
     * In extended mode, an English sentence longer than 512 characters gets ";" inserted before
     * each of these space-padded tokens before toShortPhrase is applied, so "x The y" becomes "x;
     * The y"; the tokens contain no regex metacharacters, so replaceAll matches them literally.
     */
    private static String[] SPLIT_PATTERNS = new String[] {
        " The ", " A ",
        " An ", " Failed to ",
        " This ", " No ",
        " Cannot ", " Invalid ",
        " vxddladm ", " vxdmpadm "
    };

    /**
     * Indexes one string for node uid. A did below zero means "no dictionary entry": it is set
     * from lookup.getId, or from putWord into UserCh (texts that are not pure English, at most 200
     * chars) or UserEn (pure English, at most 512 chars). If did stays negative, the string is
     * logged and nothing is indexed for it.
     */
    private static void migrateString(DictRepository repo, AiTextDictionary lookup, UniDict dict, int uid, String str, IConn conn) throws SQLException {
        DictZindex sdx = new DictZindex();

        // Look up the existing dictionary id, or add the string to a user dictionary
        int did = lookup.getId(str, conn);
        if (did < 0) {
            if (!StringUtils.isPureEnglish(str)) {
                if (str.length() > 200) {
                    System.out.println(String.format("Chinese String [%s] too long", str));
                } else {
                    did = repo.dict("UserCh").putWord(str, conn);
                }
            } else {
                if (str.length() > 512) {
                    System.out.println(String.format("English String [%s] too long", str));
                } else {
                    did = repo.dict("UserEn").putWord(str, conn);
                }
            }
        } else {
            // The string already has a dictionary id, so only its descriptive info is refreshed:
            // type code 1 when isChinese holds, otherwise 2.
            if (StringUtils.isChinese(str)) {
                // chinese
                dict.updateDescriptiveInfo(did, 1, str, str, conn);
            } else {
                dict.updateDescriptiveInfo(did, 2, str, str, conn);
            }
        }

         // Reached with a negative id when the string exceeded its length limit or putWord
         // returned a negative id.
         if (did < 0) {
            System.out.println("Failed to add words for node: " + uid);
            return;
        }

        // Level-one index: links the node directly to the whole string's dictionary id.
        sdx.addDictIndex(uid, did, conn);

        // Calculate lvl 2 tree
        Set<String> words = StringUtils.splitToWords(str);
        DictRepository dictRepo = new DictRepository();
        AiTextDictionary stdDicts = dictRepo.bind("Chinese", new String[]{"English"});
        QuickZindex dictIdx = new QuickZindex();

        // Add level 2 indexing
        Map<String, Integer> results = stdDicts.batchDictIDLookup(words);
        dictIdx.addDictIndexes(uid, results.values(), conn);
    }

    public static void main(String[] argv) throws IOException {
        if (argv.length == 0) {
            System.out.println("Expects parameter regular|extended");
            return;
        }
        // The mode comes from the last argument only, compared case-insensitively; any earlier
        // arguments are ignored.
        if (argv[argv.length - 1].equalsIgnoreCase("regular"))
            migrateSmallNodes();
        else if (argv[argv.length - 1].equalsIgnoreCase("extended"))
            migrateLargeNodes();
        else
            System.out.println("Expects parameter regular|extended");
    }

    /**
     * Handles only nodes whose effective description is longer than 200 characters, cutting it
     * into pieces short enough for migrateString's length limits.
     */
    private static void migrateLargeNodes() throws IOException {
        UniHash uniHash = new UniHash();
        DictRepository repo = new DictRepository();
        AiTextDictionary lookupDict = repo.bind("*");
        UniDict uniDict = new UniDict();
        NodeRepository nodeRepo = new NodeRepository();

        IConn conn = new Conn();
        try {
            System.out.println("Loading Unihash");
            conn.setAutoCommit(false);
            for (Map.Entry<Integer, String> e : uniHash.getPlainTexts().entrySet()) {
                BaseVertex vertex = nodeRepo.getVertex(e.getKey());
                String desc = vertex.getDesc();
                // A null or blank vertex description falls back to the UniHash plain text for that
                // node.
                if (desc == null)
                    desc = "";
                desc = desc.trim();
                if (desc.length() == 0)
                    desc = e.getValue();
                // desc.length() > 200 means, we need it in two lvls trees
                if (desc.length() > 200) {
                    System.out.println(String.format("migrating long node %d", e.getKey()));
                    // Non-English text is cut into Chinese sentences. Any sentence still over 200
                    // characters, the Chinese limit in migrateString, is cut again into short
                    // phrases.
                    if (!StringUtils.isPureEnglish(desc)) {
                        for (String str : StringUtils.toFullChineseSentences(desc)) {
                            if (str.length() > 200) {
                                for (String s : StringUtils.toShortPhrase(str)) {
                                    migrateString(repo, lookupDict, uniDict, e.getKey(), s, conn);
                                }
                            } else {
                                migrateString(repo, lookupDict, uniDict, e.getKey(), str, conn);
                            }
                        }
                    } else {
                        for (String str : StringUtils.toFullEnglishSentences(desc)) {
                            // 512 matches migrateString's limit for English strings; longer
                            // sentences are given extra split points first.
                            if (str.length() > 512) {
                                for (String token : SPLIT_PATTERNS) {
                                    str = str.replaceAll(token, ";" + token);
                                }

                                for (String s : StringUtils.toShortPhrase(str)) {
                                    migrateString(repo, lookupDict, uniDict, e.getKey(), s, conn);
                                }
                            } else {
                                migrateString(repo, lookupDict, uniDict, e.getKey(), str, conn);
                            }
                        }
                    }

                }

                // Cannot do thing more with this
            }
            System.out.println("Writing to DB");
            // One commit for the whole run, so a failure before this point leaves none of the
            // run's writes in place.
            conn.commit();
        } catch (SQLException e1) {
            e1.printStackTrace();
            try {
                // Undoes every write made since autocommit was turned off, not just the failing
                // node's.
                conn.rollback();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } finally {
            // Runs on success and on failure.
            BaseIndex.closeConnection(conn);
        }
    }

    /**
     * Migrates each plain text as a single string. Texts longer than 200 characters after trimming
     * are skipped here.
     */
    private static void migrateSmallNodes() {
        UniHash uniHash = new UniHash();
        DictRepository repo = new DictRepository();
        AiTextDictionary lookupDict = repo.bind("*");
        UniDict uniDict = new UniDict();
        IConn conn = new Conn();

        try {
            System.out.println("Loading Unihash");
            conn.setAutoCommit(false);

            for (Map.Entry<Integer, String> e : uniHash.getPlainTexts().entrySet()) {
                System.out.println("Migrating: " + e.getKey());
                String desc = e.getValue().trim();
                if (desc.length() > 200) {
                    System.out.println(String.format("Node %d desc too long, skipping desc", e.getKey()));
                    continue;
                }
                migrateString(repo, lookupDict, uniDict, e.getKey(), desc, conn);
            }
            System.out.println("Writing to DB");
            conn.commit();
        } catch (SQLException e1) {
            e1.printStackTrace();
            try {
                conn.rollback();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } finally {
            BaseIndex.closeConnection(conn);
        }
    }
}
