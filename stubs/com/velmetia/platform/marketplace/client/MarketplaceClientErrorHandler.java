/*
 * Stand-in for the maker's marketplace client, which no registry serves: shows a failure of a
 * marketplace call to the user.
 */
package com.velmetia.platform.marketplace.client;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class MarketplaceClientErrorHandler {

	public static void showError(final Exception e) {
		final Display display = Display.getDefault();
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openError(display.getActiveShell(), "Marketplace", String.valueOf(e.getMessage()));
			}
		});
	}
}
