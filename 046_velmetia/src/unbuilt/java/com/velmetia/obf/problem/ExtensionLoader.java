package com.velmetia.obf.problem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

import com.velmetia.obf.logging.LogEntry;
import com.velmetia.obf.logging.Logger2;

/**
 * {@link ExtensionLoader} provides convenience methods to load extensions from an {@link IExtensionRegistry}.
 */
public class ExtensionLoader {

	/**
	 * Attribute passed to createExecutableExtension by the overloads that take no property name.
	 */
	private static final String classAttribute = "class";

	/**
	 * Gets an instance of the extension for the extension point. It is expected that exactly one extension
	 * is provided for this extension point. Otherwise the first extension will be chosen (which one is undefined).
	 * 
	 * @param extensionPoint the qualified id of the extension point, using "." as a file seperator (like a package name)
	 * @param extensionType the expected extension type.
	 * @return the chosen extension or <code>null</code> if no extension is found.
	 */
	public static <T> T getExtension(String extensionPoint, Class<T> extensionType) {
		return findExtension(extensionPoint, extensionType, ExtensionLoader.classAttribute);
	}

	/**
	 * Gets an instance of the extension for the extension point. It is expected that exactly one extension
	 * is provided for this extension point. Otherwise the first extension will be chosen (which one is undefined).
	 * 
	 * @param extensionPoint the qualified id of the extension point, using "." as a file seperator (like a package name).
	 * @param extensionType the expected extension type.
	 * @param propertyName the name of the attribute to create.
	 * @return the chosen extension or <code>null</code> if no extension is found.
	 */
	public static <T> T findExtension(String extensionPoint, Class<T> extensionType, String propertyName) {
		List<T> result = collectExtensions(extensionPoint, extensionType, propertyName);
		// No extensions gives null. Several extensions give the first one, and the others are
		// logged as an error.
		switch (result.size()) {
		case 0:
			return null;
		case 1:
			return result.get(0);
		default:
			StringBuilder b = new StringBuilder();
			b.append("There are multiple extensions registered for extension point '").append(extensionPoint);
			b.append("'. Using '").append(result.get(0)).append("'. Ignoring: ");
			// Starts at 1 because index 0 is the one returned.
			for (int j = 1; j < result.size(); j++) {
				b.append("'").append(result.get(j)).append("'");
			}
			String msg = b.toString();
			Logger2.getDefault().log(LogEntry.Severity.ERROR, msg);
			return result.get(0);
		}
	}

	/**
	 * Returns all extensions for an extension point.
	 * 
	 * @param extensionPoint the qualified id of the extension point, using "." as a file seperator (like a package name).
	 * @param extensionType the expected extension type (as class after type erasure).
	 * @return a list of all extensions for the extension point; never <code>null</code>.
	 */
	public static <T> List<T> getExtensions(String extensionPoint, Class<T> extensionType) {
		return collectExtensions(extensionPoint, extensionType, ExtensionLoader.classAttribute);
	}

	/**
	 * Returns all extensions for an extension point.
	 * 
	 * @param extensionPoint the qualified id of the extension point, using "." as a file seperator (like a package name).
	 * @param extensionType the expected extension type (as class after type erasure).
	 * @param propertyName the name of the attribute to create.
	 * @return a list of all extensions for the extension point; never <code>null</code>.
	 */
	public static <T> List<T> collectExtensions(String extensionPoint, Class<T> extensionType, String propertyName) {
		// The registry can be null when no platform is running. Callers then get an empty list,
		// never null.
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null || registry.getExtensionPoint(extensionPoint) == null) {
			return Collections.emptyList();
		} else {
			List<T> result = new ArrayList<T>();
			for (IExtension extension : registry.getExtensionPoint(extensionPoint).getExtensions()) {
				for (IConfigurationElement e : extension.getConfigurationElements()) {
					try {
						Object ext = e.createExecutableExtension(propertyName);
						// The cast is unchecked under erasure and extensionType is never
						// consulted. A wrong type only fails where the caller uses the element.
						result.add((T) ext);
					} 
					catch (CoreException closeReadException) {
						// One failing element aborts the whole collection. The CoreException is
						// wrapped so the method signature stays free of checked exceptions.
						throw new RuntimeException(closeReadException);
					}
				}
			}
			return result;
		}
	}

}
