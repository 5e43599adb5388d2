/*
 * Supplies the framework with Vorto model access objects: each getModelAccess call builds a new
 * VortoModelAccess that receives this bundle's logger, while startup and shutdown only log a
 * message.
 */
package com.vd.jenerateit.modelaccess.vorto;

import java.util.Map;

import org.jenerateit.modelaccess.ModelAccessI;
import org.jenerateit.modelaccess.ModelAccessProviderI;
import org.jenerateit.osgi.JenerateITOsgiLoggerBundle;
import org.osgi.service.component.ComponentContext;

public class VortoModelAccessProvider extends JenerateITOsgiLoggerBundle implements ModelAccessProviderI {

	@Override
	public ModelAccessI getModelAccess() {
		info("Create new Vorto model access");
		return new VortoModelAccess(this.logger);
	}

	@Override
	public void startup(ComponentContext context,
			Map<String, Object> properties) {
		info("Startup Vorto model access provider");
	}

	@Override
	public void shutdown(ComponentContext context) {
		info("Shutdown Vorto model access provider");
	}

}
