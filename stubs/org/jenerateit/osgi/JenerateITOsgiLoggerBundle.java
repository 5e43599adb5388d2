// Stand-in for the JenerateIT host API (not served by any registry): only what this plug-in calls.
package org.jenerateit.osgi;

import java.util.Map;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Base of a host component: started and shut down by the host, logging what it does.
 * Outside the OSGi host no log service is bound, so the logger stays null and messages go to standard output.
 */
public abstract class JenerateITOsgiLoggerBundle {

	protected LogService logger;

	public void startup(ComponentContext context, Map<String, Object> properties) {
	}

	public void shutdown(ComponentContext context) {
	}

	protected void info(String message) {
		System.out.println("INFO: " + message);
	}
}
