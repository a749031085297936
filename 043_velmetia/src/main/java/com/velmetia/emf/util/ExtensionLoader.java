/*
 * Instantiates the classes contributed to an Eclipse extension point and returns either all of
 * them or one of them. createExtensions does the work: it walks every extension of the point and
 * every configuration element in it, and creates an executable extension from the attribute named
 * by classKey. loadExtension and listExtensions pass the fixed attribute name "class".
 * loadSingleExtension narrows the list to a single instance and logs an error when there is more
 * than one.
 */
package com.velmetia.emf.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;

/**
 * Utility class for loading a single contribution to an extension point.
 * 
 */
public class ExtensionLoader {

	private static final String CLASS_KEY = "class";

	public static <T> T loadExtension(String extensionPointId, Class<T> type) {
		return loadSingleExtension(extensionPointId, type, CLASS_KEY);
	}

	public static <T> T loadSingleExtension(String extensionPointId,
			Class<T> type, String classKey) {
		List<T> extensions = createExtensions(extensionPointId, type, classKey);
		// Zero contributions give null, and one gives that instance. With more, the first in
		// registry order is kept and an ERROR entry names it and lists the rest; for example,
		// instances A, B and C log that A is used and that B and C are ignored.
		switch (extensions.size()) {
		case 0:
			return null;
		case 1:
			return extensions.get(0);
		default:
			StringBuilder builder = new StringBuilder();
			builder.append(
					"There are multiple extensions registered for extension point '")
					.append(extensionPointId).append("'. Using '")
					.append(extensions.get(0))
					.append("'. Ignoring: ");
			for (int i = 1; i < extensions.size(); i++) {
				builder.append("'").append(extensions.get(i)).append("'");
			}
			String message = builder.toString();
			StatusLog.getCurrent().log3(LogMessage.Severity.ERROR, message);
			return extensions.get(0);
		}
	}

	public static <T> List<T> listExtensions(String extensionPointId,
			Class<T> type) {
		return createExtensions(extensionPointId, type, CLASS_KEY);
	}

	/**
	 * Every configuration element of every extension creates a new instance, so one extension with
	 * several elements adds several entries. Without an extension registry or without the extension
	 * point, the result is an empty list.
	 */
	public static <T> List<T> createExtensions(String extensionPointId,
			Class<T> type, String classKey) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();

		if (registry == null || registry.getExtensionPoint(extensionPointId) == null) {
			return Collections.emptyList();
		}

		List<T> extensions = new ArrayList<T>();
		for (IExtension extension : registry.getExtensionPoint(extensionPointId).getExtensions()) {
			for (IConfigurationElement configurationElement : extension.getConfigurationElements()) {
				try {
					@SuppressWarnings("unchecked")
					T extensionInstance = (T) configurationElement.createExecutableExtension(classKey);
					extensions.add(extensionInstance);
				} catch (CoreException e) {
					// A failure to create any one instance aborts the whole call with an unchecked
					// exception that wraps the CoreException, and no partial list is returned.
					throw new RuntimeException(e);
				}
			}
		}
		return extensions;
	}
}
