/*
 * Stand-in for Mylyn 3 context UI (not served): a start-up hook, contributed to
 * org.eclipse.mylyn.context.ui.startup and run once the context UI starts.
 */
package org.eclipse.mylyn.context.ui;

public interface IContextUiStartup {

	void lazyStartup();
}
