/*
 * Stand-in for the platform's properties library, which can't be had: only the member that the
 * channel bundle reads.
 */
package org.virtuas.tm2.util;

public class XProperties {

	/** the Java platform's own name of the UTF-8 encoding */
	public static final String PLATFORM_UTF_ENCODING = "UTF8";
}
