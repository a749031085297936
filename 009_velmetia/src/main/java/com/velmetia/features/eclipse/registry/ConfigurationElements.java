/*
 * Static helpers that turn an extension's configuration element into a bundle, a loaded class,
 * parameters, a created object or a class loader. A property is read as an attribute (or the
 * element's trimmed text when the name is null) shaped contributor/class:parameter, or from the
 * first nested child of that name, whose "plugin" and "class" attributes and "parameter" children
 * carry the same parts. resolveContributorAndClass feeds getElementBundle and loadElementClass;
 * createExecutableExtension loads the class, picks a constructor by argument types, passes
 * parameters through setInitializationData and unwraps extension factories. Failures surface as
 * CoreException through throwException.
 */
package com.velmetia.features.eclipse.registry;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.velmetia.plugin.util.EmptyEnumeration;

import org.eclipse.core.internal.registry.RegistryMessages;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExecutableExtensionFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ConfigurationElements {

	/**
	 * @param le
	 * @param propertyName
	 *            name of property to retrieve via explicit
	 *            IConfigurationElement.getAttribute() or via nested
	 *            IConfigurationElement.getChildren()
	 * @return true if the property is represented either explicitly via
	 *         IConfigurationElement.getAttribute(), as a child element, or
	 *         implicitly via IConfigurationElement.getValue()
	 */
	@SuppressWarnings("unused")
	public static boolean hasAttributeOrChildren(IConfigurationElement le,
			String propertyName) {
		// Whitespace-only text counts as absent, so a blank body reports true only when a matching
		// child exists.
		String result = null;
		if (propertyName != null) {
			result = le.getAttribute(propertyName);
		} else {
			String value = le.getValue();
			if (value != null) {
				value = value.trim();
				if (value.equals(""))
					value = null;
				result = value;
			}
		}

		if (result != null) {
			return true;
		} else {
			IConfigurationElement[] nestedElements = le
					.getChildren(propertyName);
			if (nestedElements.length != 0) {
				return true;
			}
		}
		return false;
	}

	private static String[] resolveContributorAndClass(IConfigurationElement le,
			String propertyName) throws CoreException {
		String result = null;
		// Defaults to the element's own contributor; a bundle named in the attribute, or a
		// "plugin" attribute on the child, overrides it.
		String contributorName = le.getContributor().getName();
		String className = null;

		if (propertyName != null) {
			result = le.getAttribute(propertyName);
		} else {
			String value = le.getValue();
			if (value != null) {
				value = value.trim();
				if (value.equals(""))
					value = null;
				result = value;
			}
		}

		if (result == null) { // element was not found as an attribute
			IConfigurationElement[] nestedElements = le
					.getChildren(propertyName);
			if (nestedElements.length != 0) {
				// Only the first matching child is used; if it lacks a "class" attribute the
				// returned class name is null.
				IConfigurationElement nestedElement = nestedElements[0];
				String c = nestedElement.getAttribute("plugin");
				if (c != null) {
					contributorName = c;
				}
				className = nestedElement.getAttribute("class");
			} else {
				// With neither an attribute nor a child, the property is reported as an undefined
				// extension rather than returned as null.
				throwException(NLS.bind(
						RegistryMessages.exExt_extDefNotFound, propertyName),
						null);
			}
		} else {
			// see if the bundle is explicitly specified
			// e.g. <propertyName>AnotherPlugin/org.eclipse.pkg.myclass:arg1,
			// opt2
			int pos = result.indexOf(':');
			if (pos != -1) {
				result = result.substring(0, pos).trim();
			}
			// The parameter part is cut off before the bundle split, so a '/' after the first ':'
			// is ignored; without any '/' the whole remainder is the class name and the element's
			// contributor stays.
			pos = result.indexOf('/');
			if (pos != -1) {
				contributorName = result.substring(0, pos).trim();
				className = result.substring(pos + 1).trim();
			} else {
				className = result;
			}
		}
		return new String[] { contributorName, className };
	}

	public static Bundle getElementBundle(
			IConfigurationElement configurationElement, String propertyName)
			throws CoreException {
		String[] cns = resolveContributorAndClass(configurationElement, propertyName);
		String contributorName = cns[0]; 
		// Unlike loadElementClass, the missing-bundle message names the contributor rather than
		// the class.
		Bundle bundle = Platform.getBundle(contributorName);
		if (bundle == null) {
			throwException(NLS.bind(RegistryMessages.plugin_loadClassError,
					"UNKNOWN BUNDLE", contributorName),
					new RuntimeException("Invalid registry object"));
		}
		return bundle;
	}

	public static Class<?> loadElementClass(IConfigurationElement configurationElement,
			String propertyName) throws CoreException {
		String[] cns = resolveContributorAndClass(configurationElement, propertyName);
		String contributorName = cns[0]; 
		String className = cns[1];
		
		Bundle bundle = Platform.getBundle(contributorName);
		if (bundle == null) {
			throwException(NLS.bind(RegistryMessages.plugin_loadClassError,
					"UNKNOWN BUNDLE", className),
					new RuntimeException("Invalid registry object"));
		}

		// load the class from the contributing bundle
		Class<?> clazz = null;
		// LinkageError is an Error, not an Exception, so it needs its own catch; both become a
		// CoreException naming contributor and class, and clazz is returned only when loading
		// succeeded.
		try {
			clazz = bundle.loadClass(className);
		} catch (Exception e) {
			throwException(NLS.bind(RegistryMessages.plugin_loadClassError,
					contributorName, className), e);
		} catch (LinkageError e) {
			throwException(NLS.bind(RegistryMessages.plugin_loadClassError,
					contributorName, className), e);
		}

		return clazz;
	}

	/**
	 * Returns a String (text after the first ':' of the attribute, trimmed), a Map of parameter
	 * names to values from the first child's "parameter" elements, or null when neither form
	 * carries anything.
	 */
	public static Object getElementParameters(
			IConfigurationElement configurationElement, String propertyName) throws CoreException {
		String result = null;

		if (propertyName != null) {
			result = configurationElement.getAttribute(propertyName);
		} else {
			String value = configurationElement.getValue();
			if (value != null) {
				value = value.trim();
				if (value.equals(""))
					value = null;
				result = value;
			}
		}
		
		if (result == null) {		
			IConfigurationElement[] nestedElements = configurationElement
					.getChildren(propertyName);
			if (nestedElements.length != 0) {
				IConfigurationElement nestedElement = nestedElements[0];

				IConfigurationElement[] params = nestedElement
						.getChildren("parameter");
				if (params.length != 0) {

					// Parameters without a name are skipped and a repeated name keeps the last
					// value; if every one is nameless the result is null, not an empty map.
					Map<String, String> map = new HashMap<String, String>(params.length + 1);
					for (int i = 0; i < params.length; i++) {
						String paramName = params[i].getAttribute("name");
						if (paramName != null) {
							map.put(paramName, params[i].getAttribute("value"));
						}
					}
					return map.isEmpty() ? null : map;
				}
				
			} else {
				throwException(NLS.bind(
						RegistryMessages.exExt_extDefNotFound, propertyName),
						null);
			}
		} else {
			// the parameter follows the ':' in the attribute value
			int pos = result.indexOf(':');
			// For "Other/com.x.C:arg1, opt2" this yields "arg1, opt2"; a value with no ':' yields
			// null.
			if (pos != -1) {
				// pososble format <plugin>/<class>:<parameter>
				return result.substring(pos + 1).trim();
			}			
		}
		
		return null;
	}
	
	public static Object createExecutableExtension(
			final IConfigurationElement configurationElement,
			final String propertyName, final Object ... classArgs) throws CoreException {
		Class<?> contribution = loadElementClass(configurationElement, propertyName);
		return createExecutableExtension(configurationElement, propertyName, contribution, classArgs); 
	}

	public static Object createExecutableExtension(
			final IConfigurationElement configurationElement,
			final String propertyName, Class<?> contribution, final Object ... classArgs) throws CoreException {

		// create the extension object
		// instantiate the correct constructor
		Object initObject = null;

		try {
			// Any construction failure, including no matching constructor, becomes a CoreException
			// naming the class and its bundle, or "<unknown bundle>" when no bundle loaded the
			// class.
			Constructor<?> constructor = findConstructor(contribution, classArgs);
			initObject = constructor.newInstance(classArgs);
		} catch (Exception e) {
			Bundle b = FrameworkUtil.getBundle(contribution);
			throwException(NLS.bind(RegistryMessages.plugin_instantiateClassError, b == null ? "<unknown bundle>" : b.getSymbolicName(), contribution.getName()), e);
		} catch (LinkageError e) {
			Bundle b = FrameworkUtil.getBundle(contribution);
			throwException(NLS.bind(RegistryMessages.plugin_instantiateClassError, b == null ? "<unknown bundle>" : b.getSymbolicName(), contribution.getName()), e);
		}
		
		// set the initialization data 
		applyInitializationData(initObject, configurationElement, propertyName);			

		// an extension factory produces the actual extension object
		if (initObject instanceof IExecutableExtensionFactory) 
			initObject = ((IExecutableExtensionFactory)initObject).create();

		// The result is the constructed instance or, for an IExecutableExtensionFactory, what its
		// create() returns, called after the factory itself received the initialization data.
		return initObject;
	}				

	/**
	 * With no arguments only the public no-arg constructor qualifies. Otherwise the first public
	 * constructor, in getConstructors order, whose parameter count matches and whose every
	 * parameter type accepts its argument via isInstance wins. isInstance is false for null and
	 * for primitive types, so a null argument or an int parameter never matches.
	 */
	public static Constructor<?> findConstructor(Class<?> clazz, Object ... args) throws NoSuchMethodException {
		Constructor<?> candidate = null;
		if (args == null || args.length == 0) {
			candidate = clazz.getConstructor();
		} else {
			for (Constructor<?> ctor : clazz.getConstructors()) {
				Class<?>[] params = ctor.getParameterTypes();
				if (params.length != args.length) {
					continue;
				}
				boolean matched = true;
				for (int i = 0; i < params.length; i++) {
					Class<?> param = params[i];
					if (!param.isInstance(args[i])) { 
						matched = false; break;
					}
				}
				if(matched) {
					candidate = ctor; break;
				}
			}
		}
		if (candidate == null) { throw new NoSuchMethodException(); }
		return candidate;
	}
	
	public static void applyInitializationData(Object initObject,
			IConfigurationElement configurationElement, String propertyName) throws CoreException {
		// Reads the data from the element first, so a property missing in both forms throws here
		// even when initObject is not an IExecutableExtension.
		applyInitializationData(initObject, configurationElement, propertyName, getElementParameters(configurationElement, propertyName));
	}
		
	public static void applyInitializationData(Object initObject,
			IConfigurationElement configurationElement, String propertyName, Object data)
			throws CoreException {

		// Objects that are not IExecutableExtension are left untouched; data may be a String, a
		// Map or null.
		if (initObject instanceof IExecutableExtension) {
			IExecutableExtension ex = (IExecutableExtension) initObject;

			ex.setInitializationData(configurationElement, propertyName, data);
		}
	}

	private static void throwException(String message, Throwable throwable)
			throws CoreException {
		// Always throws an ERROR status with code 1, so code after a call to it runs only when no
		// error occurred.
		throw new CoreException(new Status(IStatus.ERROR,
				"org.eclipse.equinox.registry", 1, message, throwable));
	}

	@SuppressWarnings("unused")
	public static ClassLoader getContextClassLoader(IConfigurationElement configurationElement) throws CoreException {
		// A "context" property names a class whose loader is used; without one, the contributor
		// bundle backs a BundleClassLoader.
		if (hasAttributeOrChildren(configurationElement, "context")) {
			return getElementClassLoader(configurationElement, "context");
		} else {
			Bundle bundle = Platform.getBundle(configurationElement.getContributor().getName());
			if (bundle == null) {
				throwException(NLS.bind(
						RegistryMessages.plugin_loadClassError,
						"UNKNOWN BUNDLE", "UNKNOWN CLASS"),
						new RuntimeException("Invalid registry object"));
			}
			return new BundleClassLoader(bundle);			
		}
	}
	
	@SuppressWarnings("unused")
	public static ClassLoader getElementClassLoader(IConfigurationElement configurationElement,
			String propertyName) throws CoreException {
		// If the named class cannot be loaded, falls back to a loader over the element's bundle;
		// getElementBundle throws when that bundle is missing as well.
		try {
			Class<?> cls = loadElementClass(configurationElement, propertyName);
			return cls.getClassLoader();
		} catch (CoreException reason) {
			Bundle b = getElementBundle(configurationElement, propertyName);
			if (b == null) {
				throwException(NLS.bind(
						RegistryMessages.plugin_loadClassError,
						"UNKNOWN BUNDLE", "UNKNOWN CLASS"),
						new RuntimeException("Invalid registry object"));
			}
			return new BundleClassLoader(b);
		}
	}	
	
	/**
	 * Loads classes and resources from a bundle. Without an explicit parent the field stays null
	 * and every lookup goes straight to the bundle; with one, ClassLoader delegation asks the
	 * parent first and reaches the bundle through findClass and findResource.
	 */
	public static class BundleClassLoader extends ClassLoader {

		private ClassLoader parent;
		private Bundle bundle;

		public BundleClassLoader(Bundle bundle) {
			this.bundle = bundle;
		}

		public BundleClassLoader(Bundle bundle, ClassLoader parent) {
			super(parent);
			this.parent = parent;
			this.bundle = bundle;
		}

		@Override
		@SuppressWarnings("unchecked")
		public Enumeration<URL> findResources(String name) throws IOException {
			return bundle.getResources(name);
		}

		@Override
		@SuppressWarnings("unchecked")
		public Enumeration<URL> getResources(String name) throws IOException {
			// Bundle.getResources returns null when nothing matches, and that null is turned into
			// an empty enumeration.
			Enumeration<URL> resources = (parent == null)
				? bundle.getResources(name)
				: super.getResources(name);
			if (resources != null) {
				return resources;
			}
			return EmptyEnumeration.empty();
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public Class<?> findClass(String className) throws ClassNotFoundException {
			return bundle.loadClass(className);
		}
		
		@Override
		public URL findResource(String name) {
			return bundle.getResource(name);
		}

		@Override
		public URL getResource(String name) {
			return (parent == null) ? findResource(name) : super.getResource(name);
		}
		
		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// The parent path loads without resolving; resolution then happens once, only if
			// asked.
			Class<?> cls = (parent == null) ? findClass(name) : super.loadClass(name, false);			
			if (resolve) super.resolveClass(cls);
			return cls;
		}
	}
}
