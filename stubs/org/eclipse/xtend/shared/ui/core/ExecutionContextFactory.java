/*
 * Stand-in for org.eclipse.xtend.shared.ui.core.ExecutionContextFactory (org.eclipse.xtend.shared.ui,
 * not served): creates the execution context in which a project's Xtend/Xpand resources are
 * analyzed.
 */
package org.eclipse.xtend.shared.ui.core;

import org.eclipse.xtend.expression.ExecutionContextImpl;

public interface ExecutionContextFactory {

	ExecutionContextImpl create(IXtendXpandProject project);
}
