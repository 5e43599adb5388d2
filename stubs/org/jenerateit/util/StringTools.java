// Stand-in for the JenerateIT host API (not served by any registry): only what this plug-in calls.
package org.jenerateit.util;

public class StringTools {

	/**
	 * @return true if the string holds more than white space
	 */
	public static boolean isText(String s) {
		return s != null && !s.trim().isEmpty();
	}
}
