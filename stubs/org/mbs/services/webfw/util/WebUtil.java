/*
 * Stand-in for the platform's web utilities, which can't be had: only the member that the channel
 * bundle calls.
 */
package org.mbs.services.webfw.util;

public class WebUtil {

	/**
	 * @return text with every occurrence of token replaced by value
	 */
	public static String replace(String text, String token, String value) {
		return text.replace(token, value);
	}
}
