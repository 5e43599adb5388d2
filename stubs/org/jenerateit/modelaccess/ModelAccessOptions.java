// Stand-in for the JenerateIT host API (not served by any registry): only what this plug-in calls.
package org.jenerateit.modelaccess;

import java.util.LinkedHashMap;

/**
 * Options that the host hands to a model access, by key.
 */
public class ModelAccessOptions extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
