/*
 * Stand-in for the QVT Operational engine (org.eclipse.m2m.qvt.oml), which no registry serves: the
 * outcome of loading or running a transformation; code 0 is success.
 */
package org.eclipse.m2m.qvt.oml;

import org.eclipse.emf.common.util.BasicDiagnostic;

public class ExecutionDiagnostic extends BasicDiagnostic {

	public static final String SOURCE = "org.eclipse.m2m.qvt.oml";

	/** The transformation could not be read. */
	public static final int TRANSFORMATION_LOAD_FAILED = 1;

	/** No engine is there to run the transformation. */
	public static final int NO_ENGINE = 2;

	/** The run was cancelled through the context's monitor. */
	public static final int CANCELLED = 3;

	public ExecutionDiagnostic(int severity, int code, String message) {
		super(severity, SOURCE, code, message, null);
	}
}
