/*
 * Error type whose message is also the pattern searched for in an adapter reply. isError matches
 * it after both texts are reduced to letters, digits and '?'.
 */
package com.bralelix.obd.commands.exceptions;

/**
 * Base of the errors the ELM327 adapter prints instead of an answer. The message of each
 * subclass is the text the adapter sends for that error.
 *
 */
public class ObdResponseException extends RuntimeException {

	protected ObdResponseException(String message) {
		super(message);
	}

	/**
	 * Blanks, punctuation and case are ignored on both sides, so "BUS INIT: ...ERROR" and the
	 * message "BUS INIT... ERROR" meet, and "NO DATA" is found in a reply read without spaces.
	 */
	public boolean isError(String response) {
		return response != null && clean(response).contains(clean(getMessage()));
	}

	private static String clean(String text) {
		// Keeping '?' lets a message made of that sign still match a reply that holds it.
		return text.replaceAll("[^A-Za-z0-9?]", "").toUpperCase();
	}
}
