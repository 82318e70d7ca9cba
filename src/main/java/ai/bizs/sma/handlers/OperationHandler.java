/*
 * SmaHandler whose match returns null for every message, matching nothing.
 */
package ai.bizs.sma.handlers;

import java.util.TreeSet;

public class OperationHandler implements SmaHandler{

	@Override
	public TreeSet<?> match(String smaMsg) {
		return null;
	}
}
