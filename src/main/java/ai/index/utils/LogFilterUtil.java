package ai.index.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Groups product logs into messages.
 */
public class LogFilterUtil {

	/** A time stamp and the date formats it is read with. */
	private static final Object[][] STAMPS = {
			// 2024-01-02 10:00:00[.123], 2024/01/02 10:00:00, 2024-01-02T10:00:00
			{ Pattern.compile("\\[?(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})[ T](\\d{1,2}):(\\d{2}):(\\d{2})(?:[.,](\\d{1,3}))?\\]?"), null },
			// WebLogic: <Jan 2, 2024 10:00:00 AM CST> (the zone is not read)
			{ Pattern.compile("<?([A-Z][a-z]{2} \\d{1,2}, \\d{4},? \\d{1,2}:\\d{2}:\\d{2}(?:,\\d{1,3})? [AP]M)(?: [A-Z]{2,5})?>?"),
					new String[] { "MMM d, yyyy h:mm:ss a", "MMM d, yyyy, h:mm:ss a", "MMM d, yyyy h:mm:ss,SSS a",
							"MMM d, yyyy, h:mm:ss,SSS a" } } };

	/** What separates a time stamp from its message. */
	private static final Pattern LEAD = Pattern.compile("^[\\s:>\\]|-]+");

	/**
	 * The messages of the log, each with the times (ms since the epoch, local time zone) it was
	 * logged, in log order; null when no line of the log starts with a time stamp. A line starting
	 * with a time stamp ("yyyy-MM-dd HH:mm:ss[.SSS]", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-ddTHH:mm:ss",
	 * optionally in square brackets, or WebLogic's "&lt;MMM d, yyyy h:mm:ss a zone&gt;") starts a
	 * message: the rest of the line, without the separators that follow the stamp; the lines after it
	 * without a stamp are added to it (each after a line break), and lines before the first stamp are
	 * left out. Messages of equal text are one message with all their times. Blank lines are skipped.
	 */
	public static Map<String, List<Long>> logFilter(String log) {
		if (log == null) {
			return null;
		}
		Map<String, List<Long>> result = new LinkedHashMap<String, List<Long>>();
		StringBuilder message = null;
		long time = 0;
		for (String line : log.split("\r?\n|\r")) {
			if (line.trim().isEmpty()) {
				continue;
			}
			String stripped = line.trim();
			Long stamp = null;
			for (Object[] s : STAMPS) {
				Matcher m = ((Pattern) s[0]).matcher(stripped);
				if (m.lookingAt() && (stamp = toTime(m, (String[]) s[1])) != null) {
					stripped = LEAD.matcher(stripped.substring(m.end())).replaceFirst("");
					break;
				}
			}
			if (stamp != null) {
				add(result, message, time);
				message = new StringBuilder(stripped);
				time = stamp;
			} else if (message != null) {
				message.append('\n').append(stripped);
			}
		}
		add(result, message, time);
		return result.isEmpty() ? null : result;
	}

	private static void add(Map<String, List<Long>> result, StringBuilder message, long time) {
		if (message != null) {
			result.computeIfAbsent(message.toString(), k -> new ArrayList<Long>()).add(time);
		}
	}

	/** The time of the stamp matched, null when it is no valid time. */
	private static Long toTime(Matcher m, String[] formats) {
		if (formats == null) {
			String ms = ((m.group(7) == null ? "" : m.group(7)) + "000").substring(0, 3);
			String text = String.format("%s-%s-%s %s:%s:%s.%s", m.group(1), m.group(2), m.group(3), m.group(4), m.group(5),
					m.group(6), ms);
			return parse(text, "yyyy-M-d H:mm:ss.SSS");
		}
		for (String format : formats) {
			Long t = parse(m.group(1), format);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private static Long parse(String text, String format) {
		SimpleDateFormat f = new SimpleDateFormat(format, Locale.ENGLISH);
		f.setLenient(false);
		try {
			return f.parse(text).getTime();
		} catch (ParseException e) {
			return null;
		}
	}
}
