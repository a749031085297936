/*
 * Stand-in for Mylyn 3 context core (not served): the base class of context listeners, which the
 * context manager hands every change.
 */
package org.eclipse.mylyn.context.core;

public abstract class AbstractContextListener {

	public void contextChanged(ContextChangeEvent event) {
		// no interest by default
	}
}
