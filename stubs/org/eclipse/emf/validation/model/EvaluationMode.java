// Stand-in for EMF Validation: Maven Central serves only its 2007 Eclipse plug-in, which fails outside a running
// Eclipse platform. Only what this plug-in calls.
package org.eclipse.emf.validation.model;

/**
 * When constraints are evaluated: in a batch, on demand.
 */
public enum EvaluationMode {
	/**
	 * Only BATCH here; EMF Validation also defines LIVE.
	 */
	BATCH
}
