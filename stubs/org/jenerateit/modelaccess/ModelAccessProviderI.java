// Stand-in for the JenerateIT host API (not served by any registry): only what this plug-in calls.
package org.jenerateit.modelaccess;

/**
 * The service through which the host gets a new model access.
 */
public interface ModelAccessProviderI {

	ModelAccessI getModelAccess();
}
