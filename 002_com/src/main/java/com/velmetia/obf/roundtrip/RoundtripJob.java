package com.velmetia.obf.roundtrip;

import com.velmetia.obf.reporting.ErrorReporter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Worker job of a round trip. The jobs of one round trip share a progress monitor and belong to
 * one family, so they can be joined or cancelled together; each reports into its own reporter.
 */
public abstract class RoundtripJob extends Job {

	private final IProgressMonitor monitor;
	private final Object family;
	private final ErrorReporter reporter;

	public RoundtripJob(String name, IProgressMonitor monitor, Object family, ErrorReporter reporter) {
		super(name);
		this.monitor = monitor;
		this.family = family;
		this.reporter = reporter;
	}

	public IProgressMonitor getMonitor() {
		return monitor;
	}

	public ErrorReporter getReporter() {
		return reporter;
	}

	@Override
	public boolean belongsTo(Object family) {
		// The family is compared by identity.
		if (this.family == family) {
			return true;
		}
		return super.belongsTo(family);
	}
}
