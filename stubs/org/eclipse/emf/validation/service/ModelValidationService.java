// Stand-in for EMF Validation: Maven Central serves only its 2007 Eclipse plug-in, which fails outside a running
// Eclipse platform. It hands the work to EMF's own Diagnostician, which runs the validators that the languages register.
package org.eclipse.emf.validation.service;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.emf.validation.model.EvaluationMode;

public class ModelValidationService {

	private static final ModelValidationService INSTANCE = new ModelValidationService();

	public static ModelValidationService getInstance() {
		return INSTANCE;
	}

	/**
	 * @return a validator that runs every validator registered for the object's package, the same for each mode
	 */
	public IBatchValidator newValidator(EvaluationMode mode) {
		// The mode is ignored here; EMF Validation uses it to pick constraints.
		return new IBatchValidator() {

			@Override
			public void setIncludeLiveConstraints(boolean includeLiveConstraints) {
				// the registered validators make no difference between live and batch constraints
			}

			@Override
			public IStatus validate(EObject eObject) {
				return BasicDiagnostic.toIStatus(Diagnostician.INSTANCE.validate(eObject));
			}
		};
	}
}
