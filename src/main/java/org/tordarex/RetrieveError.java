/*
 * Checked exception carrying only a message, thrown by TimeZoneRetriever.
 */
package org.tordarex;

public class RetrieveError extends Exception {

	private static final long serialVersionUID = 1L;

	public RetrieveError(String message) {
		super(message);
	}
}
