/*
 * Stand-in for the maker's marketplace client (com.velmetia.platform.marketplace.client), which no
 * registry serves: the marketplace environment a licence is checked out from.
 */
package com.velmetia.platform.marketplace.client;

public enum CheckoutEnvironment {
	LIVE
}
