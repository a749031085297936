/*
 * Stand-in for Mylyn 3 commons core (not served): logs a status to the platform log, or to the
 * standard error stream when no platform runs.
 */
package org.eclipse.mylyn.commons.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

public final class StatusHandler {

	private StatusHandler() {
	}

	public static void log(IStatus status) {
		if (Platform.isRunning()) {
			Platform.getLog(StatusHandler.class).log(status);
		} else {
			System.err.println(status);
			if (status.getException() != null) {
				status.getException().printStackTrace();
			}
		}
	}
}
