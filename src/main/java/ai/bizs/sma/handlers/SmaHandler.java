/*
 * Each handler maps a message string to a sorted TreeSet of matches.
 */
package ai.bizs.sma.handlers;

import java.util.TreeSet;

public interface SmaHandler {
	public TreeSet<?> match(String smaMsg);
}
