/*
 * Stand-in for the QVT Operational engine (org.eclipse.m2m.qvt.oml), which no registry serves: the
 * context of one transformation run, here its monitor.
 */
package org.eclipse.m2m.qvt.oml;

import org.eclipse.m2m.qvt.oml.util.EvaluationMonitor;

public class ExecutionContextImpl {

	private EvaluationMonitor monitor;

	public void setMonitor(EvaluationMonitor monitor) {
		this.monitor = monitor;
	}

	public EvaluationMonitor getMonitor() {
		return monitor;
	}
}
