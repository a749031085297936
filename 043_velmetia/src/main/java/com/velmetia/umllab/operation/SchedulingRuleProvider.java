package com.velmetia.umllab.operation;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Instances of this interface provide a {@link ISchedulingRule} that should be
 * used when executing a command.
 *
 * @see UmlCommand
 */
public interface SchedulingRuleProvider {

	/**
	 * Retrieves the scheduling rule to be applied when executing this command.
	 *
	 * @return the scheduling rule
	 */
	ISchedulingRule getSchedulingRule() throws CoreException;
}
