/*
 * Stand-in for the Mylyn Trac connector (not served): the kind of the Trac connector.
 */
package org.eclipse.mylyn.internal.trac.core;

public final class TracCorePlugin {

	public static final String ID_PLUGIN = "org.eclipse.mylyn.trac.core";

	public static final String CONNECTOR_KIND = "trac";

	private TracCorePlugin() {
	}
}
