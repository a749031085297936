/*
 * Stand-in for the QVT Operational engine (org.eclipse.m2m.qvt.oml), which no registry serves:
 * cancellation of a transformation run.
 */
package org.eclipse.m2m.qvt.oml.util;

public interface EvaluationMonitor {

	boolean isCanceled();

	void cancel();
}
