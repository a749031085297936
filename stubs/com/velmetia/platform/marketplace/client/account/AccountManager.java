/*
 * Stand-in for the maker's marketplace account client, which no registry serves. The sign-in
 * service is not rebuilt: the call only tells the user that the marketplace can't be reached.
 */
package com.velmetia.platform.marketplace.client.account;

import com.velmetia.platform.marketplace.client.CheckoutEnvironment;
import com.velmetia.platform.marketplace.client.MarketplaceClient;

import org.eclipse.swt.widgets.Display;

public class AccountManager {

	private static final AccountManager INSTANCE = new AccountManager();

	public static AccountManager get() {
		return INSTANCE;
	}

	public void showSignInPage(Display display, String productId, CheckoutEnvironment environment) {
		MarketplaceClient.get().showSignInPage(display, productId, environment);
	}
}
