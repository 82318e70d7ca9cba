package ai.keywords;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.DictRepository;
import ai.index.BaseIndex;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;
import ai.learning.text.SubstitutionString;
import ai.utils.StringUtils;
import ai.utils.UniHashUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Substitution of the node names found in a text by the nodes' uids.
 */
public class SubstitutionUtil {

	/** A table name taken from the registry is used only if it has this form. */
	private static final String TABLE_NAME_PATTERN = "[A-Za-z0-9_]+";

	/**
	 * One SubstitutionString per phrase, in the order of phrases, computed in parallel. In each
	 * phrase, scanning from the left, the longest span that names a node is substituted by that
	 * node's uid, and the scan goes on after it. Names are compared "fuzzily": spaces are ignored,
	 * full-width characters count as their half-width forms, and case is ignored. The names are
	 * those of every table registered in ai_subindex_node, read once per call; a name held by
	 * several nodes stands for the lowest uid.
	 */
	public static List<SubstitutionString> parallelFuzzySubstitution(List<String> phrases) {
		return fuzzySubstituteAll(phrases, loadFuzzyNodeNames());
	}

	/**
	 * One SubstitutionString per phrase, in the order of phrases, computed in parallel; each
	 * substituted span is taken by the did of a dictionary word. As in parallelFuzzySubstitution the
	 * longest word is substituted first, left to right, and words compare fuzzily (and as the
	 * database compares words). The words are those of every word dictionary of the registry
	 * (DictRepository.bind("*"), the view node names are indexed with), looked up once per call;
	 * a word of several dictionaries takes the did of the first.
	 */
	public static List<SubstitutionString> parallelFuzzySubstituteDict(List<String> phrases) {
		final int longest = longestDictWord();
		Set<String> candidates = new HashSet<String>();
		for (String phrase : phrases) {
			String fuzzy = toFuzzy(phrase);
			for (int i = 0; i < fuzzy.length(); i++) {
				for (int j = i + 1; j <= Math.min(fuzzy.length(), i + longest); j++) {
					candidates.add(fuzzy.substring(i, j));
				}
			}
		}
		return fuzzySubstituteAll(phrases, new DictRepository().bind("*").batchDictIDLookup(candidates));
	}

	/**
	 * As parallelFuzzySubstitution, over the plain texts of the node hash (UniHash: nodes, hybrids
	 * and sets), so that a hybrid's text is taken as the hybrid.
	 */
	public static List<SubstitutionString> parallelSubstituteUID(List<String> phrases) {
		final Map<String, Integer> texts = new HashMap<String, Integer>();
		for (Map.Entry<Integer, String> e : new UniHash().getPlainTexts().entrySet()) {
			String fuzzy = e.getValue() == null ? "" : toFuzzy(e.getValue());
			if (!fuzzy.isEmpty()) {
				texts.merge(fuzzy, e.getKey(), Math::min);
			}
		}
		return fuzzySubstituteAll(phrases, texts);
	}

	/** The node names of the text substituted by their uids, as parallelFuzzySubstitution does. */
	public static SubstitutionString substituteNodeUID(String text) {
		return parallelFuzzySubstitution(Collections.singletonList(text)).get(0);
	}

	/**
	 * s with each substituted span written as the full node encoding of its uid
	 * (UniHashUtils.encodeLong, read from hash; the span kept when the hash has no row for it), at the
	 * same positions.
	 */
	public static SubstitutionString substituteNodeFullTextEncoding(SubstitutionString s, UniHash hash) {
		StringBuilder text = new StringBuilder();
		Map<Integer, String> words = new LinkedHashMap<Integer, String>();
		int at = 0;
		for (Map.Entry<Integer, Integer> e : s.getSubsitutionPositions().entrySet()) {
			text.append(s.subShingle(at, e.getKey()).toFullString());
			String word = UniHashUtils.encodeLong(e.getValue(), hash);
			if (word == null) {
				word = s.subShingle(e.getKey(), e.getKey() + 1).toFullString();
			}
			words.put(e.getKey(), word);
			text.append(word);
			at = e.getKey() + 1;
		}
		text.append(s.subShingle(at, s.length()).toFullString());
		return new SubstitutionString(text.toString(), s.getSubsitutionPositions(), words);
	}

	/** fuzzySubstitute of each phrase over the fuzzy names given, longest name first, in parallel. */
	private static List<SubstitutionString> fuzzySubstituteAll(List<String> phrases, Map<String, Integer> names) {
		final NavigableSet<Integer> lengths = new TreeSet<Integer>();
		for (String name : names.keySet()) {
			lengths.add(name.length());
		}
		return phrases.parallelStream()
				.map(phrase -> fuzzySubstitute(phrase, names, lengths.descendingSet()))
				.collect(Collectors.toList());
	}

	/** The strings with at least one substitution, in their order. */
	public static List<SubstitutionString> filter(List<SubstitutionString> substituted) {
		List<SubstitutionString> result = new ArrayList<SubstitutionString>();
		for (SubstitutionString s : substituted) {
			if (!s.getSubsitutionPositions().isEmpty()) {
				result.add(s);
			}
		}
		return result;
	}

	/**
	 * The sentences, in order, each one holding more than count node names (as
	 * parallelFuzzySubstitution finds them) cut into pieces of count names each (the last may hold
	 * fewer): a cut goes right before the (count + 1)-th name. Pieces are trimmed, empty ones left out.
	 */
	public static List<String> splitByNodeCounts(List<String> sentences, int count) {
		if (count < 1) {
			throw new IllegalArgumentException("count must be positive: " + count);
		}
		List<String> result = new ArrayList<String>();
		for (SubstitutionString s : parallelFuzzySubstitution(sentences)) {
			List<Integer> starts = new ArrayList<Integer>(s.getSubsitutionPositions().keySet());
			int from = 0;
			for (int i = count; i < starts.size(); i += count) {
				addTrimmed(result, s.subShingle(from, starts.get(i)).toFullString());
				from = starts.get(i);
			}
			addTrimmed(result, s.subShingle(from, s.length()).toFullString());
		}
		return result;
	}

	private static void addTrimmed(List<String> result, String piece) {
		String trimmed = piece.trim();
		if (!trimmed.isEmpty()) {
			result.add(trimmed);
		}
	}

	/**
	 * The vertices whose plain text (ai_unindex_hash) is the text, as the database compares texts:
	 * their plain text -> the lowest uid of those; empty when there is none (or on a database error).
	 */
	public static Map<String, Integer> lookupByPlainText(String text) {
		Map<String, Integer> result = new HashMap<String, Integer>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select plain_text, uid from ai_unindex_hash where plain_text = ? order by uid");
			ps.setString(1, text);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.putIfAbsent(rs.getString(1), rs.getInt(2));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/**
	 * The plain text of the vertex uid as the node hash holds it (ai_unindex_hash.plain_text, see
	 * UniHash); null when the hash has no row for the uid (or on a database error).
	 */
	public static String getPlainText(int uid) {
		UniHashEntry entry = new UniHash().findByUid(uid);
		return null == entry ? null : entry.getPlainText();
	}

	/** The ids substituted in s, in the order of their positions (a node named twice comes twice). */
	public static List<Integer> substitutedStringtoUidList(SubstitutionString s) {
		return new ArrayList<Integer>(s.getSubsitutionPositions().values());
	}

	/**
	 * Substitutes the longest matches, left to right. The comparison runs on the fuzzy form of the
	 * phrase; offsets[i] keeps where its i-th character stands in the phrase, so the substituted
	 * span is the phrase from the first to the last matched character (spaces inside included).
	 */
	private static SubstitutionString fuzzySubstitute(String phrase, Map<String, Integer> names,
			NavigableSet<Integer> lengthsDescending) {
		String half = StringUtils.full2HalfChange(phrase);
		StringBuilder fuzzy = new StringBuilder();
		int[] offsets = new int[half.length()];
		for (int i = 0; i < half.length(); i++) {
			char c = half.charAt(i);
			if (!Character.isWhitespace(c)) {
				offsets[fuzzy.length()] = i;
				fuzzy.append(Character.toLowerCase(c));
			}
		}

		Map<Integer, Integer> positions = new LinkedHashMap<Integer, Integer>();
		Map<Integer, String> words = new LinkedHashMap<Integer, String>();
		// shift: characters of the phrase that substituted spans took beyond their one position
		int shift = 0;
		int i = 0;
		while (i < fuzzy.length()) {
			int matched = 0;
			for (int length : lengthsDescending) {
				if (i + length <= fuzzy.length()) {
					Integer uid = names.get(fuzzy.substring(i, i + length));
					if (uid != null) {
						int start = offsets[i];
						int end = offsets[i + length - 1] + 1;
						positions.put(start - shift, uid);
						words.put(start - shift, phrase.substring(start, end));
						shift += end - start - 1;
						matched = length;
						break;
					}
				}
			}
			i += matched > 0 ? matched : 1;
		}
		return new SubstitutionString(phrase, positions, words);
	}

	/** The fuzzy form of a name: half-width, lower case, without whitespace. */
	private static String toFuzzy(String s) {
		String half = StringUtils.full2HalfChange(s);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < half.length(); i++) {
			char c = half.charAt(i);
			if (!Character.isWhitespace(c)) {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}

	/**
	 * The length of the longest word of the word dictionaries of the registry (not struct); 0 when
	 * they hold none. A dictionary that cannot be read is reported and left out.
	 */
	private static int longestDictWord() {
		int result = 0;
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			List<String> tables = new ArrayList<String>();
			ps = conn.prepareStatement("select table_name from ai_subindex_dict where alias <> ?");
			ps.setString(1, "struct");
			rs = ps.executeQuery();
			while (rs.next()) {
				String table = rs.getString(1);
				if (table != null && table.matches(TABLE_NAME_PATTERN)) {
					tables.add(table);
				}
			}
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;
			ps = null;

			for (String table : tables) {
				Statement st = null;
				ResultSet max = null;
				try {
					st = conn.createStatement();
					max = st.executeQuery("select max(char_length(word)) from " + table);
					if (max.next()) {
						result = Math.max(result, max.getInt(1));
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					BaseIndex.closeConnection(max, st, null);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/**
	 * Fuzzy node name -> uid over all registered node tables (ai_subindex_node, uids by
	 * ai_unindex_node). A table that cannot be read is reported and left out.
	 */
	private static Map<String, Integer> loadFuzzyNodeNames() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		IConn conn = new Conn();
		Statement st = null;
		ResultSet rs = null;
		try {
			Map<Integer, String> tables = new LinkedHashMap<Integer, String>();
			st = conn.createStatement();
			rs = st.executeQuery("select sub_id, table_name from ai_subindex_node");
			while (rs.next()) {
				tables.put(rs.getInt("sub_id"), rs.getString("table_name"));
			}
			BaseIndex.closeConnection(rs, st, null);
			rs = null;
			st = null;

			for (Map.Entry<Integer, String> table : tables.entrySet()) {
				if (table.getValue() == null || !table.getValue().matches(TABLE_NAME_PATTERN)) {
					continue;
				}
				String sql = "select u.nid, t.name from " + table.getValue() + " t join ai_unindex_node u"
						+ " on u.sub_id_in_table = t.node_id where u.sub_node_table_index = ?";
				PreparedStatement ps = null;
				ResultSet names = null;
				try {
					ps = conn.prepareStatement(sql);
					ps.setInt(1, table.getKey());
					names = ps.executeQuery();
					while (names.next()) {
						String name = names.getString("name");
						if (name == null) {
							continue;
						}
						String fuzzy = toFuzzy(name);
						if (!fuzzy.isEmpty()) {
							result.merge(fuzzy, names.getInt("nid"), Math::min);
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					BaseIndex.closeConnection(names, ps, null);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, st, conn);
		}
		return result;
	}
}
