/*
 * Builds the list of link bridges declared as linkBridge elements on the bridges extension point,
 * creating each one from the element's class attribute through the Eclipse extension registry.
 * Elements that fail to load, or that do not yield a LinkBridge, are logged as warnings and
 * skipped, so the result holds only loaded bridges in registry order.
 */
package com.velmetia.mylyn.linking;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.core.StatusHandler;

class BridgeLoader {

	public static final String EXTENSION_POINT_ID = "com.velmetia.mylyn.linking.bridges";
	
	public static final String BRIDGE_ELEMENT_NAME = "linkBridge";

	public static final String ATTR_CLASS = "class";
	
	/**
	 * Builds a new list on each call, and createExecutableExtension makes new bridge instances
	 * each time; elements with other names are ignored.
	 */
	public static List<LinkBridge> getBridges() {
		List<LinkBridge> elements = new ArrayList<>();
		IExtension[] extensions = Platform.getExtensionRegistry().getExtensionPoint(EXTENSION_POINT_ID)
				.getExtensions();
		for (IExtension extension : extensions) {
			for (IConfigurationElement configurationElement : extension.getConfigurationElements()) {
				if (BRIDGE_ELEMENT_NAME.equals(configurationElement.getName())) {
					LinkBridge element = createBridge(configurationElement);
					if (element != null) {
						elements.add(element);
					}
				}
			}
		}
		return elements;
	}

	private static LinkBridge createBridge(IConfigurationElement configurationElement) {
		// Throwable is caught so that one broken contribution, even one failing with an Error
		// while its class loads, cannot stop the other bridges from loading.
		try {
			final Object bridgeObj = configurationElement.createExecutableExtension(ATTR_CLASS);
			if (bridgeObj instanceof LinkBridge) {
				return (LinkBridge)bridgeObj;
			} else {
				StatusHandler.log(new Status(IStatus.WARNING, "com.velmetia.mylyn.linking", "Could not load bridge: " + bridgeObj.getClass().getCanonicalName() + " must implement " + LinkBridge.class.getCanonicalName()));
			}
		} catch (Throwable t) {
			StatusHandler.log(new Status(IStatus.WARNING,
					"com.velmetia.mylyn.linking", "Could not load bridge extension",
					t));
		}
		return null;
	}
}
