// Stand-in for EMF Validation: Maven Central serves only its 2007 Eclipse plug-in, which fails outside a running
// Eclipse platform. Only what this plug-in calls.
package org.eclipse.emf.validation.service;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;

/**
 * Validates an object and all it contains, on demand.
 */
public interface IBatchValidator {

	void setIncludeLiveConstraints(boolean includeLiveConstraints);

	IStatus validate(EObject eObject);
}
