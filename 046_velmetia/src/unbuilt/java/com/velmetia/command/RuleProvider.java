package com.velmetia.command;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Lets callers obtain the scheduling rule an operation needs without knowing its concrete type.
 */
public interface RuleProvider {
	/**
	 * Returns the scheduling rule needed by this operation.
	 * 
	 * @return the scheduling rule required for this operation, possibly
	 *         <code>null</code>
	 * @throws CoreException
	 *             on failure to obtain the scheduling rule
	 */
	ISchedulingRule getSchedulingRule() throws CoreException;
}
