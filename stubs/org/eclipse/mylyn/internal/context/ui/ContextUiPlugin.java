/*
 * Stand-in for Mylyn 3 context UI (not served): starting it, on the first call of getDefault(),
 * runs the start-up hooks contributed to org.eclipse.mylyn.context.ui.startup.
 */
package org.eclipse.mylyn.internal.context.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.mylyn.context.ui.IContextUiStartup;

public class ContextUiPlugin {

	public static final String STARTUP_EXTENSION_POINT = "org.eclipse.mylyn.context.ui.startup";

	private static ContextUiPlugin instance;

	public static synchronized ContextUiPlugin getDefault() {
		if (instance == null) {
			instance = new ContextUiPlugin();
			instance.runStartups();
		}
		return instance;
	}

	private void runStartups() {
		if (!Platform.isRunning()) {
			return;
		}
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(STARTUP_EXTENSION_POINT)) {
			try {
				Object startup = element.createExecutableExtension("class");
				if (startup instanceof IContextUiStartup) {
					((IContextUiStartup) startup).lazyStartup();
				}
			} catch (CoreException e) {
				Platform.getLog(ContextUiPlugin.class).log(e.getStatus());
			}
		}
	}
}
