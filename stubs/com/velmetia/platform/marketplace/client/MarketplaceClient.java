/*
 * Stand-in for the maker's marketplace client (com.velmetia.platform.marketplace.client), which no
 * registry serves. The marketplace's sign-in and checkout are outside services that are not
 * rebuilt: each call only tells the user that the marketplace can't be reached.
 */
package com.velmetia.platform.marketplace.client;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class MarketplaceClient {

	private static final MarketplaceClient INSTANCE = new MarketplaceClient();

	static final String UNREACHABLE = "The marketplace can't be reached from this installation.";

	public static MarketplaceClient get() {
		return INSTANCE;
	}

	public void showSignInPage(Display display, String productId, CheckoutEnvironment environment) {
		inform(display, "Sign in");
	}

	public void openCheckout(Display display, String productId, CheckoutEnvironment environment) {
		inform(display, "Buy");
	}

	static void inform(final Display display, final String title) {
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openInformation(display.getActiveShell(), title, UNREACHABLE);
			}
		});
	}
}
